SET application_name = 'order_10'

SET application_name = 'order_2'

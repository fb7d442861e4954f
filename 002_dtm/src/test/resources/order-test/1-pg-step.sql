SET application_name = 'order_1'

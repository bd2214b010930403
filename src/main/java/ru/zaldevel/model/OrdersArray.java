/*
 * Looks up orders in a list, either by full name or by order number.
 */
package ru.zaldevel.model;

import java.util.ArrayList;

public class OrdersArray extends ArrayList<Order> {

    private static final long serialVersionUID = -4323034629588693558L;

    /**
     * Names match ignoring case, and an empty list comes back when none match.
     */
    public OrdersArray getOrdersByUser(String userName) {
        OrdersArray result = new OrdersArray();
        for (Order order : this) {
            if (order.getFullName().equalsIgnoreCase(userName)) {
                result.add(order);
            }
        }

        return result;
    }

    /**
     * Returns the first order whose number equals the argument exactly, or null when none does.
     */
    public Order getOrderByOrderNumber(String orderNumber) {
        for (Order order : this) {
            if (order.getOrderNumber().equals(orderNumber)) {
                return order;
            }
        }

        return null;
    }

}

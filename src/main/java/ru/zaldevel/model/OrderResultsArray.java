/*
 * Filters and groups a list of results for display: distinct test names, distinct result names
 * within one test, results that can be charted, one series ordered by date, and the list without
 * HIV tests. Each method builds a new list and leaves this one unchanged.
 */
package ru.zaldevel.model;

import java.io.Serializable;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Locale;

public class OrderResultsArray extends ArrayList<OrderResultItem> implements Serializable {

    private static final long serialVersionUID = 5343166864781737583L;

    /**
     * A set removes repeated test names, then an English Collator sorts them by letters rather
     * than by raw character values.
     */
    public ArrayList<String> getAnalyses() {
        HashSet<String> items = new HashSet<>();
        for (OrderResultItem item : this) {
            items.add(item.getTestName());
        }

        ArrayList<String> result = new ArrayList<>(items);
        Collections.sort(result, Collator.getInstance(Locale.ENGLISH));
        return result;
    }

    /**
     * Returns the distinct result names under one test name, sorted the same way.
     */
    public ArrayList<String> getTests(String analysis) {
        HashSet<String> items = new HashSet<>();
        for (OrderResultItem item : this) {
            if (item.getTestName().equals(analysis)) {
                items.add(item.getName());
            }
        }

        ArrayList<String> result = new ArrayList<>(items);
        Collections.sort(result, Collator.getInstance(Locale.ENGLISH));
        return result;
    }

    public OrderResultsArray getResultsWithGraph() {
        OrderResultsArray result = new OrderResultsArray();
        for (OrderResultItem item : this) {
            if (item.isShowGraph()) {
                result.add(item);
            }
        }

        return result;
    }

    public OrderResultsArray getResults(String analysis, String test) {
        OrderResultsArray result = new OrderResultsArray();
        for (OrderResultItem item : this) {
            if (item.getTestName().equals(analysis)) {
                if (item.getName().equals(test)) {
                    result.add(item);
                }
            }
        }

        // Sorts by the date strings, ignoring case; for the fixed-width server form this is time
        // order, oldest first.
        Collections.sort(result, new Comparator<OrderResultItem>() {

            @Override
            public int compare(OrderResultItem lhs, OrderResultItem rhs) {
                return lhs.getDate().compareToIgnoreCase(rhs.getDate());
            }
        });

        return result;
    }

    public OrderResultsArray filterHIV() {
        OrderResultsArray result = new OrderResultsArray();
        for (OrderResultItem item : this) {
            // Upper-cases the test name so that prefixes such as "hiv" or "Anti-HIV" are dropped
            // whatever their case.
            String title = item.getTestName().toUpperCase();
            if (!(title.startsWith("HIV") || title.startsWith("ANTI-HIV"))) {
                result.add(item);
            }
        }

        return result;
    }

}

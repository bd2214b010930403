/*
 * List of catalog analyses that can reorder itself so complex entries come before simple ones.
 */
package ru.zaldevel.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class CatalogAnalysesArray extends ArrayList<CatalogAnalysis> implements Serializable {

    private static final long serialVersionUID = 8430985679819948756L;

    // Complex analyses go first
    public void sort() {
        // Collections.sort is stable, so order inside each group is kept.
        Collections.sort(this, new Comparator<CatalogAnalysis>() {
            @Override
            public int compare(CatalogAnalysis lhs, CatalogAnalysis rhs) {
                Boolean lhsComplex = lhs.isComplex();
                Boolean rhsComplex = rhs.isComplex();
                // The reversed Boolean comparison puts true first: lhs true with rhs false gives
                // -1, so lhs comes first.
                return rhsComplex.compareTo(lhsComplex);
            }
        });
    }
}

/*
 * Named list type for CatalogBiom entries; it adds only a serialization id.
 */
package ru.zaldevel.model;

import java.util.ArrayList;

public class CatalogBiomsArray extends ArrayList<CatalogBiom> {

    private static final long serialVersionUID = 5473786605817283153L;

}

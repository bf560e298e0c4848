/*
 * Jackson type token; addContacts reads the added numbers through it.
 */
package app.storage;

import com.fasterxml.jackson.core.type.TypeReference;

import java.util.ArrayList;

final class AddedContactsType extends TypeReference<ArrayList<String>> {
    AddedContactsType() {
    }
}

/*
 * Jackson type token; addContacts reads the group's stored contacts through it.
 */
package app.storage;

import com.fasterxml.jackson.core.type.TypeReference;

import java.util.ArrayList;

final class ExistingContactsType extends TypeReference<ArrayList<String>> {
    ExistingContactsType() {
    }
}

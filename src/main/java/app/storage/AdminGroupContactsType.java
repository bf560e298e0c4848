/*
 * Jackson type token; setAdmin reads the group's stored contacts through it.
 */
package app.storage;

import com.fasterxml.jackson.core.type.TypeReference;

import java.util.ArrayList;

final class AdminGroupContactsType extends TypeReference<ArrayList<String>> {
    AdminGroupContactsType() {
    }
}

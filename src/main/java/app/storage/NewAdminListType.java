package app.storage;

import com.fasterxml.jackson.core.type.TypeReference;

import java.util.ArrayList;

/**
 * Jackson type token, so readValue returns an ArrayList of String.
 */
final class NewAdminListType extends TypeReference<ArrayList<String>> {
    NewAdminListType() {
    }
}

/*
 * Jackson type token that addContactsToGroup uses to read the current participants as strings.
 */
package app.callback2;

import com.fasterxml.jackson.core.type.TypeReference;

import java.util.ArrayList;

final class ParticipantsTypeRef extends TypeReference<ArrayList<String>> {
    ParticipantsTypeRef() {
    }
}

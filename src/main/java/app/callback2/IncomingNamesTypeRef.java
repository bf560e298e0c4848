/*
 * Jackson type token for parsing the names passed to onPersonsAdded as strings.
 */
package app.callback2;

import com.fasterxml.jackson.core.type.TypeReference;

import java.util.ArrayList;

final class IncomingNamesTypeRef extends TypeReference<ArrayList<String>> {
    IncomingNamesTypeRef() {
    }
}

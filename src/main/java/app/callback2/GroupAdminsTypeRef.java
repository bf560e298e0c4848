/*
 * Jackson type token that LoadMembersTask uses to read the admin list as an ArrayList of strings.
 */
package app.callback2;

import com.fasterxml.jackson.core.type.TypeReference;

import java.util.ArrayList;

final class GroupAdminsTypeRef extends TypeReference<ArrayList<String>> {
    GroupAdminsTypeRef() {
    }
}

/*
 * Jackson type token capturing ArrayList<String> for generic list deserialization.
 */
package com.garvirio.android.activity;

import com.fasterxml.jackson.core.type.TypeReference;

import java.util.ArrayList;

final class ContactSelectorTypeRefOne
    extends TypeReference<ArrayList<String>> {
}

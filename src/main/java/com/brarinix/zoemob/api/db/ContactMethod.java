/*
 * Adds no members to ContactMethodBase; Contact2 and ContactMethodDao pass this type around.
 */
package com.brarinix.zoemob.api.db;

public final class ContactMethod extends ContactMethodBase {
}

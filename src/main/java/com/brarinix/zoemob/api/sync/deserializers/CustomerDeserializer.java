/*
 * Builds one Customer from a customer JSON object, with its optional type, stage and contacts, and
 * each contact's methods. deserialize hands the element to parseCustomer, which copies each
 * present key through asStringOrEmpty for plain values or asJsonTextOrEmpty for values kept as raw
 * JSON text, then builds the nested objects. All of it runs inside one try block, so an unexpected
 * shape anywhere yields null after logging, never a partial Customer.
 */
package com.brarinix.zoemob.api.sync.deserializers;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.brarinix.zoemob.api.sync.responseObjects.contacts.Contact;
import com.brarinix.zoemob.api.sync.responseObjects.contacts.Method;
import com.brarinix.zoemob.api.sync.responseObjects.customers.Customer;
import com.brarinix.zoemob.api.sync.responseObjects.customers.CustomerStage;
import com.brarinix.zoemob.api.sync.responseObjects.customers.CustomerType;
import com.brarinix.zoemob.api.util.Logger;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * The Class CustomerDeserializer.
 */
public final class CustomerDeserializer implements JsonDeserializer {


    /**
     * Returns null when parsing fails partway, so the caller skips that customer instead of
     * saving a partly filled one.
     */
    @Override
    public final Object deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        // The result comes only from parseCustomer, which catches every Exception, so this returns
        // a Customer or null and no parse error escapes from here.
        return parseCustomer(json);
    }

    /**
     * Fields are filled in the order below, and any exception stops the fill. A bad value leaves
     * every later field, the type, the stage and the contacts unset, so the error is logged and
     * null is returned.
     */
    private Customer parseCustomer(JsonElement elem) throws JsonParseException {
        // Initialize return variable
        Customer customer = null;
        try {
            // The Customer is created before getAsJsonObject is called. A root that is not a JSON
            // object throws there, and null is returned.
            customer = new Customer();

            // Get the root JsonObject
            JsonObject rootObject = elem.getAsJsonObject();

            // Populate customer elements
            if (rootObject.has("accountId")) {
                // Each plain field below goes through asStringOrEmpty: a JSON null becomes "", a
                // number such as 12.5 becomes "12.5", and an object value throws, which ends the
                // fill. An absent key leaves its setter uncalled.
                customer.setAccountId(asStringOrEmpty(rootObject.get("accountId")));
            }

            if (rootObject.has("addrArea")) {
                customer.setAddrArea(asStringOrEmpty(rootObject.get("addrArea")));
            }

            if (rootObject.has("addrCity")) {
                customer.setAddrCity(asStringOrEmpty(rootObject.get("addrCity")));
            }

            if (rootObject.has("addrComp")) {
                customer.setAddrComp(asStringOrEmpty(rootObject.get("addrComp")));
            }

            if (rootObject.has("addrCountry")) {
                customer.setAddrCountry(asStringOrEmpty(rootObject.get("addrCountry")));
            }

            if (rootObject.has("addrCountryCode")) {
                customer.setAddrCountryCode(asStringOrEmpty(rootObject.get("addrCountryCode")));
            }

            if (rootObject.has("address")) {
                customer.setAddress(asStringOrEmpty(rootObject.get("address")));
            }

            if (rootObject.has("addrNumber")) {
                customer.setAddrNumber(asStringOrEmpty(rootObject.get("addrNumber")));
            }

            if (rootObject.has("addrState")) {
                customer.setAddrState(asStringOrEmpty(rootObject.get("addrState")));
            }

            if (rootObject.has("addrZipcode")) {
                customer.setAddrZipcode(asStringOrEmpty(rootObject.get("addrZipcode")));
            }

            if (rootObject.has("color")) {
                customer.setColor(asStringOrEmpty(rootObject.get("color")));
            }

            if (rootObject.has("cTime")) {
                // Timestamps are copied as text without parsing, so no format or ordering against
                // mTime is checked.
                customer.setcTime(asStringOrEmpty(rootObject.get("cTime")));
            }

            if (rootObject.has("defaultVisitDuration")) {
                customer.setDefaultVisitDuration(asStringOrEmpty(rootObject.get("defaultVisitDuration")));
            }

            if (rootObject.has("foreignId")) {
                customer.setForeignId(asStringOrEmpty(rootObject.get("foreignId")));
            }

            if (rootObject.has("lat")) {
                // Coordinates stay text exactly as sent; no numeric range is checked here or for
                // lon.
                customer.setLat(asStringOrEmpty(rootObject.get("lat")));
            }

            if (rootObject.has("weight")) {
                customer.setWeight(asStringOrEmpty(rootObject.get("weight")));
            }

            if (rootObject.has("lon")) {
                customer.setLon(asStringOrEmpty(rootObject.get("lon")));
            }

            if (rootObject.has("maxDaysBetweenVisit")) {
                customer.setMaxDaysBetweenVisit(asStringOrEmpty(rootObject.get("maxDaysBetweenVisit")));
            }

            if (rootObject.has("mTime")) {
                customer.setmTime(asStringOrEmpty(rootObject.get("mTime")));
            }

            if (rootObject.has("name")) {
                customer.setName(asStringOrEmpty(rootObject.get("name")));
            }

            if (rootObject.has("needForReturn")) {
                customer.setNeedForReturn(asStringOrEmpty(rootObject.get("needForReturn")));
            }

            if (rootObject.has("status")) {
                customer.setStatus(asStringOrEmpty(rootObject.get("status")));
            }

            if (rootObject.has("strategicImportance")) {
                customer.setStrategicImportance(asStringOrEmpty(rootObject.get("strategicImportance")));
            }

            if (rootObject.has("visitCycleStartDate")) {
                customer.setVisitCycleStartDate(asStringOrEmpty(rootObject.get("visitCycleStartDate")));
            }

            if (rootObject.has("volumetricImportance")) {
                customer.setVolumetricImportance(asStringOrEmpty(rootObject.get("volumetricImportance")));
            }

            if (rootObject.has("zfCustomerId")) {
                customer.setZfCustomerId(asStringOrEmpty(rootObject.get("zfCustomerId")));
            }

            if (rootObject.has("zfCustomerStageId")) {
                customer.setZfCustomerStageId(asStringOrEmpty(rootObject.get("zfCustomerStageId")));
            }

            if (rootObject.has("zfCustomerTypeId")) {
                customer.setZfCustomerTypeId(asStringOrEmpty(rootObject.get("zfCustomerTypeId")));
            }

            if (rootObject.has("categories")) {
                // categories, extraFields and portfolio keep raw JSON text: [3,7] is stored as
                // "[3,7]", an empty array or JSON null as "", and a string value keeps its
                // surrounding quotes.
                customer.setCategories(asJsonTextOrEmpty(rootObject.get("categories")));
            }

            if (rootObject.has("extraFields")) {
                customer.setExtraFields(asJsonTextOrEmpty(rootObject.get("extraFields")));
            }

            if (rootObject.has("portfolio")) {
                customer.setPortfolio(asJsonTextOrEmpty(rootObject.get("portfolio")));
            }

            // The isJsonNull test is needed because has is true for a key whose value is JSON
            // null.
            if (rootObject.has("zfCustomerType") && !rootObject.get("zfCustomerType").isJsonNull()) {
                // getAsJsonObject casts. A JSON null is skipped like an absent key; a non-object
                // here throws ClassCastException, and the outer catch then returns null.
                JsonObject typeInfo = rootObject.getAsJsonObject("zfCustomerType");
                if (typeInfo != null) {

                    // Each key of the type is optional; a missing one leaves that CustomerType
                    // field unset.
                    CustomerType customerType = new CustomerType();

                    if (typeInfo.has("zfCustomerTypeId")) {
                        customerType.setZfCustomerTypeId(asStringOrEmpty(typeInfo.get("zfCustomerTypeId")));
                    }

                    if (typeInfo.has("type")) {
                        customerType.setType(asStringOrEmpty(typeInfo.get("type")));
                    }

                    if (typeInfo.has("description")) {
                        customerType.setDescription(asStringOrEmpty(typeInfo.get("description")));
                    }

                    // The type is attached even when none of its keys were present, as an empty
                    // CustomerType.
                    customer.setZfCustomerType(customerType);

                }
            }

            if (rootObject.has("zfCustomerStage") && !rootObject.get("zfCustomerStage").isJsonNull()) {
                // As with the type, a non-object throws ClassCastException here, and the outer
                // catch returns null.
                JsonObject stageInfo = rootObject.getAsJsonObject("zfCustomerStage");
                if (stageInfo != null) {

                    CustomerStage customerStage = new CustomerStage();

                    if (stageInfo.has("zfCustomerStageId")) {
                        customerStage.setZfCustomerStageId(asStringOrEmpty(stageInfo.get("zfCustomerStageId")));
                    }

                    if (stageInfo.has("stage")) {
                        customerStage.setStage(asStringOrEmpty(stageInfo.get("stage")));
                    }

                    if (stageInfo.has("description")) {
                        customerStage.setDescription(asStringOrEmpty(stageInfo.get("description")));
                    }

                    // The stage carries its own defaultVisitDuration, read separately from the
                    // customer's top-level one.
                    if (stageInfo.has("defaultVisitDuration")) {
                        customerStage.setDefaultVisitDuration(asStringOrEmpty(stageInfo.get("defaultVisitDuration")));
                    }

                    // Like the type, the stage is attached even if it had no known keys.
                    customer.setZfCustomerStage(customerStage);

                }
            }

            if (rootObject.has("contacts") && !rootObject.get("contacts").isJsonNull()) {
                List<Contact> contacts = new ArrayList<>();

                // A non-array "contacts" throws and is caught below, and null is returned.
                JsonArray jsonArray = rootObject.getAsJsonArray("contacts");

                for (int i = 0; i < jsonArray.size(); i++) {
                    JsonElement jsonContact = jsonArray.get(i);
                    // Entries that are not objects, such as a number or null inside the array, are
                    // skipped without failing the customer.
                    if (jsonContact.isJsonObject()) {

                        JsonObject contactObj = jsonContact.getAsJsonObject();
                        Contact contact = new Contact();


                        if (contactObj.has("birthday")) {
                            contact.setBirthday(asStringOrEmpty(contactObj.get("birthday")));
                        }

                        if (contactObj.has("jobTitle")) {
                            contact.setJobTitle(asStringOrEmpty(contactObj.get("jobTitle")));
                        }

                        if (contactObj.has("name")) {
                            contact.setName(asStringOrEmpty(contactObj.get("name")));
                        }

                        if (contactObj.has("zfCustomerContactId")) {
                            contact.setZfCustomerContactId(asStringOrEmpty(contactObj.get("zfCustomerContactId")));
                        }

                        if (contactObj.has("zfCustomerId")) {
                            contact.setZfCustomerId(asStringOrEmpty(contactObj.get("zfCustomerId")));
                        }

                        if (contactObj.has("methods")) {
                            // Any non-array methods value, JSON null included, throws here, and
                            // the catch returns null for the whole customer.
                            final JsonArray mArray = contactObj.getAsJsonArray("methods");
                            List<Method> methods = new ArrayList<>();
                            for (int j = 0; j < mArray.size(); j++) {
                                JsonElement jsonMethod = mArray.get(j);
                                if (jsonMethod.isJsonObject()) {
                                    JsonObject methodObj = jsonMethod.getAsJsonObject();
                                    Method method = new Method();
                                    // A method is kept only with both type and value: for
                                    // [{type,value},{type},{value}] just the first is added.
                                    // Without type nothing is added; without value the continue
                                    // skips the add.
                                    if (methodObj.has("type")) {

                                        method.setType(asStringOrEmpty(methodObj.get("type")));

                                        if (methodObj.has("value")) {
                                            method.setValue(asStringOrEmpty(methodObj.get("value")));
                                        } else {
                                            // discard method
                                            continue;
                                        }

                                        if (methodObj.has("zfCustomerContactId")) {
                                            method.setZfCustomerContactId(asStringOrEmpty(methodObj.get("zfCustomerContactId")));
                                        }

                                        if (methodObj.has("zfCustomerContactMethodId")) {
                                            method.setZfCustomerContactMethodId(asStringOrEmpty(methodObj.get("zfCustomerContactMethodId")));
                                        }

                                        methods.add(method);
                                    }
                                }
                            }
                            // An empty result leaves the contact's methods unset rather than
                            // setting an empty list.
                            if (methods.size() > 0) {
                                contact.setMethods(methods);
                            }
                        }

                        // A contact is added even if it had none of the known keys.
                        contacts.add(contact);
                    }
                }

                // Contacts are attached only if at least one array entry was an object, so an
                // empty or all-skipped array leaves them unset.
                if (contacts.size() > 0) {
                    customer.setContacts(contacts);
                }
            }

        } catch (Exception ex) {
            Logger.logError(this.getClass().getName(), "Error to load customer on CustomerGSONDeserializer.");
            Logger.logException(ex);
            // Dropping the partly filled object lets the caller tell a failed parse from one whose
            // keys were simply absent.
            customer = null;
        }
        return customer;
    }

    /**
     * Gets the string value or blank if null.
     *
     * @param element the element
     * @return the string or empty
     */
    private static String asStringOrEmpty(final JsonElement element) {
        // getAsString throws for an object and for an array that does not hold exactly one
        // element; a one-element array such as ["x"] yields "x".
        return element.isJsonNull() ? "" : element.getAsString();
    }

    private static String asJsonTextOrEmpty(final JsonElement element) {
        // The test compares serialized text, so only an empty array is blanked; an empty object is
        // kept as "{}".
        return element.isJsonNull() ? "" : (!element.toString().equalsIgnoreCase("[]")) ? element.toString() : "";
    }
}

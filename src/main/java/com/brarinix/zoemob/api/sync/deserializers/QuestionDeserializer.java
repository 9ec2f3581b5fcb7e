/*
 * Builds a Question and its answers from one quiz JSON object, or returns null when the object
 * lacks zfVisitQuizId, status or answers, has an empty status, or has status "i" in any case with
 * no answers. Plain fields go through asStringOrEmpty, the two column answer types keep raw JSON
 * text, and answer values go through toStringSafe, which falls back to an object's JSON text.
 * Nothing is caught here, so a value of the wrong shape throws out of deserialize.
 */
package com.brarinix.zoemob.api.sync.deserializers;

import android.text.TextUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.brarinix.zoemob.api.sync.responseObjects.quizzes.Answer;
import com.brarinix.zoemob.api.sync.responseObjects.quizzes.Question;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * The Class QuestionDeserializer.
 */
public final class QuestionDeserializer implements JsonDeserializer {

    /**
     * Tries the plain string first; if that throws, an object becomes its JSON text and anything
     * else becomes "". For example {"a":1} gives "{\"a\":1}" and [1,2] gives "".
     */
    private String toStringSafe(JsonElement element) {
        String defaultValueAnswer = "";
        try{
            defaultValueAnswer = asStringOrEmpty(element);
        } catch (Exception e) {
            if(!element.isJsonNull() && element.isJsonObject()){
                defaultValueAnswer = element.getAsJsonObject().toString();
            }
        }

        return defaultValueAnswer;
    }

    /**
     * Gets the string value or blank if null.
     *
     * @param element the element
     * @return the string or empty
     */
    private static String asStringOrEmpty(final JsonElement element) {
        return element.isJsonNull() ? "" : element.getAsString();
    }

    /**
     * Gets the JSON text or blank if null.
     *
     * @param element the element
     * @return the JSON text or empty
     */
    private static String toJsonStringOrEmpty(final JsonElement element) {
        // A string value keeps its quotes, so "text" is stored as "\"text\"".
        return element.isJsonNull() ? "" : element.toString();
    }

    @Override
    public final Object deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {

        Question question = new Question();

        // Get the JsonObject
        JsonObject jObject = json.getAsJsonObject();

        // These three presence checks return null before any field is read.
        if (!jObject.has("zfVisitQuizId")) {
            return null;
        }

        if (!jObject.has("status")) {
            return null;
        }

        if (!jObject.has("answers")) {
            return null;
        }

        // getAsJsonArray casts, so an answers value that is not an array, JSON null included,
        // throws ClassCastException out of deserialize.
        JsonArray jsonArray = jObject.getAsJsonArray("answers");

        final String questionStatus = asStringOrEmpty(jObject.get("status"));

        // A JSON null or "" status counts as empty and drops the question; "i" or "I" with an
        // empty answers array also drops it, while any other status passes with zero answers.
        if (!TextUtils.isEmpty(questionStatus)) {

            if (questionStatus.equalsIgnoreCase("i")) {
                if (jsonArray.size() <= 0) {
                    return null;
                }
            }

        } else {
            return null;
        }

        // The id is read with getAsString directly, so a JSON null id throws here instead of
        // becoming "".
        question.setZfVisitQuizId(jObject.get("zfVisitQuizId").getAsString());

        if (jObject.has("question")) {
            question.setQuestion(asStringOrEmpty(jObject.get("question")));
        }

        if (jObject.has("sequence")) {
            question.setSequence(asStringOrEmpty(jObject.get("sequence")));
        }

        if (jObject.has("useMultipleRows")) {
            question.setUseMultipleRows(asStringOrEmpty(jObject.get("useMultipleRows")));
        }

        // has is already known true from the earlier check, so status is always set.
        if (jObject.has("status")) {
            question.setStatus(asStringOrEmpty(jObject.get("status")));
        }

        if (jObject.has("columnAAnswerType")) {
            question.setColumnAAnswerType(toJsonStringOrEmpty(jObject.get("columnAAnswerType")));
        }

        if (jObject.has("columnBAnswerType")) {
            question.setColumnBAnswerType(toJsonStringOrEmpty(jObject.get("columnBAnswerType")));
        }

        List<Answer> answers = new ArrayList<>();

        for (int i = 0; i < jsonArray.size(); i++) {

            JsonElement jsonAnswer = jsonArray.get(i);

            // Non-object entries in answers are skipped.
            if (jsonAnswer.isJsonObject()) {

                JsonObject answerObject = jsonAnswer.getAsJsonObject();

                Answer answer = new Answer();

                if (answerObject.has("timestamp")) {
                    answer.setTimestamp(asStringOrEmpty(answerObject.get("timestamp")));
                }

                if (answerObject.has("lat")) {
                    answer.setLat(asStringOrEmpty(answerObject.get("lat")));
                }

                if (answerObject.has("lon")) {
                    answer.setLon(asStringOrEmpty(answerObject.get("lon")));
                }

                if (answerObject.has("columnAAnswer")) {
                    answer.setColumnAAnswer(toStringSafe(answerObject.get("columnAAnswer")));
                }

                if (answerObject.has("columnBAnswer")) {
                    answer.setColumnBAnswer(toStringSafe(answerObject.get("columnBAnswer")));
                }

                answers.add(answer);

            }

        }

        // Answers are set only when at least one entry was an object, otherwise left unset.
        if (answers.size() > 0) {
            question.setAnswers(answers);
        }

        return question;
    }

}

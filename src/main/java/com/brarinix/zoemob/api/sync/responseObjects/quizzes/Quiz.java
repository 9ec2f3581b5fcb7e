package com.brarinix.zoemob.api.sync.responseObjects.quizzes;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * One quiz of a visit: its title and questions. Questions read through
 * QuestionDeserializer may be null entries in the list.
 */
public class Quiz {

    @Expose
    @SerializedName("title")
    private String title;

    @Expose
    @SerializedName("questions")
    private List<Question> questions;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public List<Question> getQuestions() {
        return questions;
    }

    public void setQuestions(List<Question> questions) {
        this.questions = questions;
    }
}

/*
 * Holds an arrival record as Gson maps it from JSON: the arrival reading, attached images and
 * tasks, each under the key named in @SerializedName. @Expose marks the fields for Gson setups
 * that handle only annotated fields. The fields are public and also reachable through plain
 * getters and setters, and toString prints all three for logging.
 */
package com.brarinix.zoemob.api.sync.responseObjects.visits;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.brarinix.zoemob.api.sync.responseObjects.imagesAttached.ImageAttached;
import com.brarinix.zoemob.api.sync.responseObjects.readings.Reading;
import com.brarinix.zoemob.api.sync.responseObjects.tasks.Task;

import java.util.List;

public class ArrivalPayload
{
    @SerializedName("readingArrival")
    @Expose
    public Reading readingArrival;
    @SerializedName("imagesAttached")
    @Expose
    public List<ImageAttached> imagesAttached;
    /**
     * Stays null when the JSON has no tasks key.
     */
    @SerializedName("tasks")
    @Expose
    public List<Task> tasks;

    public Reading getReadingArrival()
    {
        return this.readingArrival;
    }

    public void setReadingArrival(Reading readingArrival)
    {
        this.readingArrival = readingArrival;
    }

    public List<ImageAttached> getImagesAttached()
    {
        return this.imagesAttached;
    }

    public void setImagesAttached(List<ImageAttached> imagesAttached)
    {
        this.imagesAttached = imagesAttached;
    }

    public List<Task> getTasks()
    {
        return this.tasks;
    }

    public void setTasks(List<Task> tasks)
    {
        this.tasks = tasks;
    }

    @Override
    public String toString()
    {
        return "ArrivalPayload{readingArrival=" + this.readingArrival + ", imagesAttached=" + this.imagesAttached + ", tasks=" + this.tasks + '}';
    }
}

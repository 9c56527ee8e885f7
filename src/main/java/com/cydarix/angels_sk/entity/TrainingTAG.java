/*
 * Links one training requirement to a department tag ID, a step number and a message, and records
 * whether it has been completed. Training reads step and is_needed to judge progress and clears
 * completed through resetTrainingTAG.
 */
package com.cydarix.angels_sk.entity;

public class TrainingTAG
{
    private String department_tag_id = "";
    private int step = 0;
    private boolean is_needed = false;
    private String message = "";

    private boolean completed = false;

    public void resetTrainingTAG()
    {
        // Only the completed flag is cleared; step, need and message stay as configured.
        completed = false;
    }

    public void setCompleted(boolean comp)
    {
        completed = comp;
    }

    public String getDepartment_tag_id() {
        return department_tag_id;
    }

    public void setDepartment_tag_id(String department_tag_id) {
        this.department_tag_id = department_tag_id;
    }

    public int getStep() {
        return step;
    }

    public void setStep(int step) {
        this.step = step;
    }

    public boolean isIs_needed() {
        return is_needed;
    }

    public void setIs_needed(boolean is_needed) {
        this.is_needed = is_needed;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public boolean isCompleted() {
        return completed;
    }
}

/*
 * Pairs a step number with the message that Training.getStepMessage returns for it; the two
 * default to 0 and an empty string.
 */
package com.cydarix.angels_sk.entity;

public class TrainingSTEP {
    private int step_number;
    private String step_message;

    public TrainingSTEP(){
        step_number = 0;
        step_message = "";
    }
    public int getStep_number() {
        return step_number;
    }

    public void setStep_number(int step_number) {
        this.step_number = step_number;
    }

    public String getStep_message() {
        return step_message;
    }

    public void setStep_message(String step_message) {
        this.step_message = step_message;
    }

}

/*
 * Groups the tags and step messages that make up one training. Progress lives in each
 * TrainingTAG's completed flag: step and overall completion are worked out by scanning the tags,
 * and resetTraining clears every flag so the training can run again.
 */
package com.cydarix.angels_sk.entity;

import java.util.Vector;

public class Training
{
    private String id = "";
    private String name = "";
    private String description = "";
    private Vector<TrainingTAG> tags;
    private Vector<TrainingSTEP> steps;

    public Training()
    {
        super();
        tags = new Vector<TrainingTAG>();
        steps = new Vector<TrainingSTEP>();
    }

    public Vector<TrainingTAG> getTags() {
        return tags;
    }

    public Vector<TrainingSTEP> getStepsInformation(){
        return steps;
    }

    public String getStepMessage(int step_number){
        // Returns the message of the first step with a matching number, or an empty string when
        // none matches.
        for (int idx = 0; idx < steps.size(); idx++){
            if(steps.get(idx).getStep_number() == step_number){
                return steps.get(idx).getStep_message();
            }
        }
        return "";
    }

    public void resetTraining()
    {
        for (int i=0;i<tags.size();i++)
            tags.get(i).resetTrainingTAG();
    }

    /**
     *
     * @return true if training's requirements are satisfied.
     */
    public boolean isTrainingCompleted()
    {
        // Only tags marked as needed count; with no tags, or none needed, the training counts as
        // completed.
        for (int i=0;i<tags.size();i++)
            if (tags.get(i).isIs_needed() && (!tags.get(i).isCompleted()))
                return false;
        return true;
    }

    public void addTAG(TrainingTAG t)
    {
        tags.add(t);
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Vector<TrainingTAG> getTrainingTAGSInStep(int num_step)
    {
        Vector<TrainingTAG> tr_tags = new Vector<TrainingTAG>();
        for (int i=0;i<tags.size();i++)
            if (tags.get(i).getStep()==num_step)
                tr_tags.add(tags.get(i));

        return tr_tags;
    }

    /**
     *
     * @param num_step
     * @return true if all requirements are satisfied for a training's step.
     */
    public boolean isStepCompleted(int num_step)
    {
        // Same test as isTrainingCompleted, limited to the tags of the given step, so a step with
        // no needed tags is already complete.
        for (int i=0;i<tags.size();i++)
            if (tags.get(i).isIs_needed() && tags.get(i).getStep()==num_step && (!tags.get(i).isCompleted()))
                return false;
        return true;
    }

    public int getNumberOfSteps()
    {
        // The count is the highest step number on any tag, not the number of distinct steps: tags
        // on steps 1 and 4 give 4, and no tags give 0.
        int max_step = 0;
        for (int i=0;i<tags.size();i++)
            if (tags.get(i).getStep()>max_step)
                max_step = tags.get(i).getStep();
        return max_step;
    }
}

/*
 * Tests how Training decides that a step or the whole training is complete, and how it counts
 * steps and finds step messages, using plain objects with no Android runtime.
 */
package com.cydarix.angels_sk.entity;

import static org.junit.Assert.*;

import org.junit.Test;

public class TrainingRulesTest
{
	/**
	 * Creates a tag on the given step, adds it to the training and returns it so the test can
	 * complete it later.
	 */
	static TrainingTAG tag(Training t, int step, boolean needed)
	{
		TrainingTAG g = new TrainingTAG();
		g.setStep(step);
		g.setIs_needed(needed);
		t.addTAG(g);
		return g;
	}

	@Test
	public void onlyNeededTagsHoldBackTheirStepAndTheTraining()
	{
		Training t = new Training();
		TrainingTAG a = tag(t, 1, true);
		tag(t, 1, false);
		TrainingTAG c = tag(t, 3, true);
		// Step 1 waits on its needed tag while its optional tag does not block it. Step 2 has no
		// tags at all, so it already counts as completed.
		assertFalse(t.isStepCompleted(1));
		assertFalse(t.isStepCompleted(3));
		assertTrue(t.isStepCompleted(2));
		a.setCompleted(true);
		assertTrue(t.isStepCompleted(1));
		assertFalse(t.isTrainingCompleted());
		c.setCompleted(true);
		assertTrue(t.isTrainingCompleted());
		// resetTraining clears the completed flags, so step 1 and the training are open again.
		t.resetTraining();
		assertFalse(t.isStepCompleted(1));
		assertFalse(t.isTrainingCompleted());
	}

	@Test
	public void numberOfStepsIsTheHighestStepAndAnUnknownStepHasAnEmptyMessage()
	{
		Training t = new Training();
		// The step count is the highest step number of any tag, 0 with none and 3 here, even
		// though no tag sits on step 2.
		assertEquals(0, t.getNumberOfSteps());
		tag(t, 3, false);
		tag(t, 1, true);
		assertEquals(3, t.getNumberOfSteps());
		assertEquals(1, t.getTrainingTAGSInStep(3).size());
		TrainingSTEP s = new TrainingSTEP();
		s.setStep_number(3);
		s.setStep_message("go");
		t.getStepsInformation().add(s);
		assertEquals("go", t.getStepMessage(3));
		// Step 1 has no TrainingSTEP entry, so its message is the empty string rather than null.
		assertEquals("", t.getStepMessage(1));
	}
}

package com.cyderex.generator.contributors;

import com.cyderex.model.query.Context;

import java.util.List;

/**
 * Extension point interface for detectors of common WebML modeling problems.
 * <p>
 * A detector may analyze a model and report problems to the IDE user.<br>
 * The {@link #getTaskName()} is shown in the progress monitor while the model
 * is checked and {@link #detect(Context)} is the real detector method, it
 * returns the warning to show to the user.
 * <p>
 * To register a detector in the IDE use:
 * 
 * <pre>
 * &lt;extension point=&quot;com.cyderex.generator.contributor&quot;&gt;
 *   &lt;ModelProblemsDetector      priority=&quot;?&quot;
 *                               class=&quot;?class name of the detector?&quot; /&gt;
 * &lt;/extension&gt;
 * </pre>
 * 
 * A checker may use {@link Explorer}s to explore the model in the "wr" context.
 */
public interface IProblemsDetector {

    /**
     * Returns true if this detector should be used for the indicated context.
     */
    boolean isEnabled(Context wr);

    /**
     * Returns the name of the task. This name is shown while generating
     * warnings.
     */
    String getTaskName();

    /**
     * Performs any custom detection against the model.
     * 
     * @return A collection of warnings.
     */
    List<Warning> detect(Context wr);

}

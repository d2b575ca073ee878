package com.cyderex.generator.contributors;

import com.cyderex.model.query.Context;

import java.util.Set;

import org.dom4j.Element;

/**
 * Contributor that generates logic files.
 */
public interface ILogicGenerator {

    /**
     * Performs the generation. The modified descriptors must be saved to disk.
     */
    void generate(Context wr) throws Exception;

    /**
     * @return the paths of the required files that must remain in the
     *         output
     */
    Set<String> getRequiredFiles(Element project) throws Exception;

}

/*
 * Extends the artifact contract with a flag reporting whether the file is public.
 */
package com.cyderex.generator.output;

public interface FileType extends ArtifactType {

	boolean isPublic();

}

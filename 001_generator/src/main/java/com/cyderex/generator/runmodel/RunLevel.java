package com.cyderex.generator.runmodel;

/**
 * Enumeration of possible content states. A node's run level defines its
 * intended production, change and use of some content: the more content it
 * produces or consumes, the higher its level is.
 */
public enum RunLevel {
	
	/**
	 * Node is removed from the flow/plan. It does not nor generate new content 
	 * nor consume any content, thus it should not appear in any plan.
	 */
	SKIPPED,

	/**
	 * Node does not use any content that is part of its content domain.
	 */
	IDLE,

	/**
	 * Previous content is renewed by this node.
	 */
	RENEWED,

	/**
	 * (New) content is produced by this node.
	 */
	EXECUTED;

}

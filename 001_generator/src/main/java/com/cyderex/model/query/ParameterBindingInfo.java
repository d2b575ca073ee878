package com.cyderex.model.query;

import com.google.common.base.Preconditions;

import javax.annotation.Nullable;

/**
 * One parameter binding of a flow (a {@code ParameterBinding} child of the flow): where its
 * value comes from and where it goes. Built by {@link IntModelExplorer#getParameterBindingInfos}.
 * <p>
 * In the model, {@code @source} (or {@code @value} for a constant) and {@code @target} are read
 * as follows:
 * <ul>
 * <li>source: no {@code @source} → {@link SourceType#CONSTANT} ({@code @value}); the id of a
 * {@code ContextParameter} → {@link SourceType#SESSION_PARAMETER}; the id of another
 * {@code ParameterBinding} → {@link SourceType#PARAMETER_BINDING}; otherwise
 * {@code [componentId.]parameter} → {@link SourceType#COMPONENT_OUTPUT}, the component being
 * the flow source when no component id prefixes the parameter;</li>
 * <li>target: none → {@link TargetType#PASSED} (kept under the binding id); the id of a
 * {@code ContextParameter} → {@link TargetType#SESSION_PARAMETER} ({@code @append="true"} appends
 * to it); the id of a {@code Variable} → {@link TargetType#VARIABLE}; otherwise
 * {@code [componentId.]parameter} → {@link TargetType#COMPONENT_INPUT}.</li>
 * </ul>
 */
public final class ParameterBindingInfo {

	/** Where the bound value comes from. */
	public enum SourceType {
		/** A constant value. */
		CONSTANT,
		/** An output parameter of a component. */
		COMPONENT_OUTPUT,
		/** A session (context) parameter. */
		SESSION_PARAMETER,
		/** The value passed by another parameter binding. */
		PARAMETER_BINDING
	}

	/** Where the bound value goes. */
	public enum TargetType {
		/** An input parameter of the target component. */
		COMPONENT_INPUT,
		/** A session (context) parameter. */
		SESSION_PARAMETER,
		/** A variable of the target panel. */
		VARIABLE,
		/** Passed along, for a later binding to use. */
		PASSED
	}

	private final String flowId;
	private final String flowTargetId;
	private final SourceType sourceType;
	@Nullable private final String sourceValue;
	@Nullable private final String sourceComponentId;
	@Nullable private final String sourceParam;
	@Nullable private final String sourceSessionParam;
	@Nullable private final String sourceBindingId;
	private final TargetType targetType;
	@Nullable private final String targetParam;
	@Nullable private final String targetSessionParam;
	private final boolean appendToTargetSession;

	ParameterBindingInfo(String flowId, String flowTargetId, SourceType sourceType,
			@Nullable String sourceValue, @Nullable String sourceComponentId, @Nullable String sourceParam,
			@Nullable String sourceSessionParam, @Nullable String sourceBindingId, TargetType targetType,
			@Nullable String targetParam, @Nullable String targetSessionParam, boolean appendToTargetSession) {
		this.flowId = Preconditions.checkNotNull(flowId);
		this.flowTargetId = Preconditions.checkNotNull(flowTargetId);
		this.sourceType = Preconditions.checkNotNull(sourceType);
		this.sourceValue = sourceValue;
		this.sourceComponentId = sourceComponentId;
		this.sourceParam = sourceParam;
		this.sourceSessionParam = sourceSessionParam;
		this.sourceBindingId = sourceBindingId;
		this.targetType = Preconditions.checkNotNull(targetType);
		this.targetParam = targetParam;
		this.targetSessionParam = targetSessionParam;
		this.appendToTargetSession = appendToTargetSession;
	}

	/** Id of the flow owning the binding. */
	public String getFlowId() {
		return flowId;
	}

	/** Id of the flow's target element. */
	public String getFlowTargetId() {
		return flowTargetId;
	}

	public SourceType getSourceType() {
		return sourceType;
	}

	/** The constant value ({@link SourceType#CONSTANT}). */
	@Nullable
	public String getSourceValue() {
		return sourceValue;
	}

	/**
	 * Id of the component the value is read from ({@link SourceType#COMPONENT_OUTPUT},
	 * {@link SourceType#SESSION_PARAMETER}, {@link SourceType#PARAMETER_BINDING}).
	 */
	@Nullable
	public String getSourceComponentId() {
		return sourceComponentId;
	}

	/** Output parameter of the source component ({@link SourceType#COMPONENT_OUTPUT}). */
	@Nullable
	public String getSourceParam() {
		return sourceParam;
	}

	/** Session parameter read ({@link SourceType#SESSION_PARAMETER}). */
	@Nullable
	public String getSourceSessionParam() {
		return sourceSessionParam;
	}

	/** Id of the binding whose value is used ({@link SourceType#PARAMETER_BINDING}). */
	@Nullable
	public String getSourceBindingId() {
		return sourceBindingId;
	}

	public TargetType getTargetType() {
		return targetType;
	}

	/** The target parameter, for every target type. */
	@Nullable
	public String getTargetParam() {
		return targetParam;
	}

	/** Session parameter written ({@link TargetType#SESSION_PARAMETER}). */
	@Nullable
	public String getTargetSessionParam() {
		return targetSessionParam;
	}

	/** Whether the value is appended to the target session parameter instead of replacing it. */
	public boolean isAppendToTargetSession() {
		return appendToTargetSession;
	}
}

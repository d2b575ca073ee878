package com.cyderex.generator.helpers;

import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ContainerNode;
import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.cyderex.commons.transform.groovy.mixin.MixinMethod;
import com.cyderex.model.query.Explorer;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;

/**
 * A helper to read, write, and parse JSON content, using
 * https://github.com/FasterXML/jackson-databind under the hood.
 * 
 * All methods defined in this helper must be marked with
 * {@link MixinMethod @MixinMethod}.
 */
public final class JsonHelper extends AbstractHelper<Explorer, GenerationHelpersBean<? extends Explorer>> {

	JsonHelper(GenerationHelpersBean<? extends Explorer> helpers) {
		super(helpers);
	}
	
	/**
	 * ObjectMapper is thread-safe once configured, and this one is never reconfigured, so every
	 * caller shares one instance.
	 */
	private static final ObjectMapper OBJECT_MAPPER = createObjectMapper();
	
	private static ObjectMapper createObjectMapper() {
		return new ObjectMapper();
	}
	
	/**
	 * Parses a JSON file and returns the root node, which is an 
	 * {@link ArrayNode} if the root
	 * element in the JSON content is an array, and an {@link ObjectNode} if the
	 * root element in the JSON content is an object.
	 * 
	 * @param file
	 *            the file with JSON content
	 * @throws IOException
	 *             if {@code file} cannot be read
	 * @throws JsonProcessingException
	 *             if {@code file} content is badly formatted
	 */
	@MixinMethod
	public ContainerNode<?> parseJSONFile(File file) throws IOException, JsonProcessingException {
		Preconditions.checkNotNull(file);
		// The cast assumes an array or object root. A scalar root, such as a bare number, yields a
		// node that is not a ContainerNode and fails with ClassCastException.
		return (ContainerNode<?>) OBJECT_MAPPER.readTree(file);
	}
	
	/**
	 * Parses a JSON string and returns the root node, which is an 
	 * {@link ArrayNode} if the root
	 * element in the JSON content is an array, and an {@link ObjectNode} if the
	 * root element in the JSON content is an object.
	 * 
	 * @param string
	 *            the JSON string
	 * @throws RuntimeException
	 *             wrapping the parse error if {@code string} is badly formatted
	 */
	@MixinMethod
	public ContainerNode<?> parseJSONString(String string) throws JsonProcessingException {
		Preconditions.checkNotNull(string);
		try {
			return (ContainerNode<?>) OBJECT_MAPPER.readTree(string);
		} catch (IOException e) {
			// JsonProcessingException is an IOException, so malformed input is caught here and
			// rethrown unchecked, even though the signature declares it.
			throw Throwables.propagate(e);
		}
	}
	
	/**
	 * Writes a JSON node to a file.
	 * 
	 * @param rootNode
	 *            the JSON node to serialize
	 * @param file
	 *            the file to write
	 * @throws IOException
	 *             if {@code file} cannot be written
	 * @throws RuntimeException
	 *             wrapping the error if {@code rootNode} cannot be serialized to JSON
	 */
	@MixinMethod
	public void writeJSONToFile(ContainerNode<?> rootNode, File file) throws IOException {
		Preconditions.checkNotNull(rootNode);
		Preconditions.checkNotNull(file);
		try {
			// Generation and mapping errors are rethrown unchecked. Other IOExceptions, such as an
			// unwritable file, propagate as declared.
			OBJECT_MAPPER.writerWithDefaultPrettyPrinter().writeValue(file, rootNode);
		} catch (JsonGenerationException e) {
			throw Throwables.propagate(e);
		} catch (JsonMappingException e) {
			throw Throwables.propagate(e);
		}
	}
	
	/**
	 * Formats JSON content.
	 * 
	 * @param json
	 *            JSON content
	 * @return the formatted JSON content
	 * @throws RuntimeException
	 *             wrapping the parse error if {@code json} is badly formatted
	 */
	@MixinMethod
	public String serializeJSON(String json) throws JsonProcessingException {
		// Round-trips through the tree, so the output is always the pretty-printed form. Null is
		// rejected inside parseJSONString.
		ContainerNode<?> root = parseJSONString(json);
		return serializeJSON(root);
	}
	
	/**
	 * Formats a JSON node to String.
	 * 
	 * @param rootNode
	 *            the JSON node to serialize
	 * @return the JSON String
	 * @throws RuntimeException
	 *             wrapping the error if {@code rootNode} cannot be serialized to JSON
	 */
	@MixinMethod
	public String serializeJSON(ContainerNode<?> rootNode) {
		Preconditions.checkNotNull(rootNode);
		try {
			StringWriter out = new StringWriter();
			OBJECT_MAPPER.writerWithDefaultPrettyPrinter().writeValue(out, rootNode);
			return out.toString();
		} catch (JsonGenerationException e) {
			throw Throwables.propagate(e);
		} catch (JsonMappingException e) {
			throw Throwables.propagate(e);
		} catch (IOException e) {
			// A StringWriter raises no I/O errors itself; this catch only satisfies the checked
			// signature of writeValue.
			throw Throwables.propagate(e);
		}
	}
	
}

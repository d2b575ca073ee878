package com.cyderex.generator.contributors;

import com.google.common.base.Charsets;
import com.google.common.base.Preconditions;
import com.cyderex.generator.io.DescriptorFile;
import com.cyderex.generator.io.OutputManager;
import com.cyderex.model.query.Context;

import java.io.IOException;
import java.io.StringWriter;

import javax.annotation.Nullable;

import org.dom4j.Document;
import org.dom4j.Node;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

/**
 * Helper to create a generator that computes a descriptor and writes it to
 * the generated output.
 */
public abstract class AbstractLogicDescriptorGenerator implements ILogicGenerator {

    /**
     * Used as the descriptor file name, so it must be valid in a path segment.
     */
    public abstract String getServiceId();

    /**
     * Creates a descriptor or modify an existing one.
     * @param wr the context
     * @return the descriptor or null to skip the generation of the descriptor
     * @throws Exception in case of non recoverable errors
     */
    @Nullable
    public abstract Document computeDescriptor(Context wr) throws Exception;
    
    /**
     * @see com.cyderex.generator.contributors.ILogicGenerator#generate(com.cyderex.model.query.Context)
     */
    @Override
    public void generate(Context wr) throws Exception {
        // A null result means no descriptor file is written. With service id "orders" the file is
        // "WEB-INF/descr/orders.descr".
        Document descr = computeDescriptor(wr);
        if (descr != null) {
            serializeDocument(
                descr,
                "WEB-INF/descr/" + getServiceId() + ".descr",
                wr);
        }
    }

    /**
     * Serialize to the indicated location a node in the generated output.
     * 
     * @param node the node to serialize
     * @param relativePath the relative path of the file, starting from the root
     *        of the generated output.
     * @throws IOException
     */
    protected void serializeDocument(
        @Nullable Node node,
        String relativePath,
        Context wr)
        throws IOException {
        // A null node writes nothing, and no descriptor file is requested from the output manager.
        if (node == null) {
            return;
        }
        Preconditions.checkNotNull(relativePath);
        // The context must hold an OutputManager under the key "outputManager".
        OutputManager outputManager = (OutputManager)wr.get("outputManager");
        try {
            DescriptorFile outputFile = outputManager
                .getDescriptorFile(relativePath);
            StringWriter stringWriter = new StringWriter();
            OutputFormat outFormat = new OutputFormat();
            outFormat.setIndent(true);
            outFormat.setNewlines(true);
            outFormat.setTrimText(false);
            outFormat.setEncoding(Charsets.UTF_8.name());
            outFormat.setNewLineAfterDeclaration(true);
            XMLWriter xmlWriter = new XMLWriter(stringWriter, outFormat);
            // Characters above 127 are written as character references, so the file content is
            // plain ASCII whatever the declared encoding.
            xmlWriter.setMaximumAllowedCharacter(127);
            xmlWriter.write(node);
            xmlWriter.flush();
            xmlWriter.close();
            // The document is fully serialized in memory first, so the descriptor file is written
            // in a single call.
            outputFile.write(stringWriter.toString());
        }
        catch (IOException e) {
            // Only I/O errors are wrapped with the path; other exceptions propagate unchanged.
            throw new IOException("Error serializing XML '" + relativePath + "'", e);
        }
    }

}

/*
 * Wraps one SQL script resource and parses its file name into an execution order, a target
 * database and a description. The content is read on demand, and placeholders of the form {key}
 * are substituted before execution.
 */
package ru.cyvomex.dtm.model;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;
import org.springframework.core.io.Resource;

public class FileScript {
    /**
     * Example: '010-pg-create_tables.sql' gives order 10, database 'pg' and description
     * 'create_tables'; the database part cannot contain a hyphen, but the description can.
     */
    private static final Pattern FILE_NAME_PATTERN = Pattern.compile("^(\\d+)-([^-]*)-(.*)\\.sql$");

    private final Resource fileResource;
    private final int order;
    private final DbType dbType;
    private final String description;

    public FileScript(@NonNull final Resource fileResource) {
        if (StringUtils.isEmpty(fileResource.getFilename())) {
            throw new RuntimeException("Invalid resource. Supported resource only from file.");
        }

        this.fileResource = fileResource;

        // Because parsing happens in the constructor, a badly named file fails while scripts are
        // being loaded, before any statement runs; an order too large for int makes parseInt
        // throw.
        Matcher matcher = FILE_NAME_PATTERN.matcher(fileResource.getFilename());
        if (matcher.matches()) {
            order = Integer.parseInt(matcher.group(1));
            dbType = DbType.getTypeByName(matcher.group(2));
            description = matcher.group(3);
        } else {
            throw new RuntimeException("Unsupported file format. File pattern: <order_number>-<DB_name>-<description>.sql");
        }
    }

    public String getFilePath() throws IOException {
        return fileResource.getURL().toString();
    }

    public String getScriptContent() throws IOException {
        return fileResource.getContentAsString(StandardCharsets.UTF_8);
    }

    public String getScriptContent(final Map<String, String> placeholderValues) throws IOException {
        String script = getScriptContent();
        for (Map.Entry<String, String> placeholder : placeholderValues.entrySet()) {
            // Replacement is literal, so with dbName=sales the text '{dbName}.t1' becomes
            // 'sales.t1'; keys absent from the map stay as written.
            script = script.replace("{" + placeholder.getKey() + "}", placeholder.getValue());
        }
        return script;
    }

    public Resource getFileResource() {
        return fileResource;
    }

    public int getOrder() {
        return order;
    }

    public DbType getDbType() {
        return dbType;
    }

    public String getDescription() {
        return description;
    }
}

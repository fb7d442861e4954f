/*
 * Run modes; ScriptRunnerFactory picks the runner whose getRunType matches the configured one.
 */
package ru.cyvomex.dtm.model;

public enum RunType {
    INITIAL, PATCH, SUPPORTED_VERSIONS
}

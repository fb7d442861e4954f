/*
 * Contract for a run mode: start performs the work, and getRunType keys the runner in
 * ScriptRunnerFactory.
 */
package ru.cyvomex.dtm.runner;

import java.io.IOException;
import java.sql.SQLException;

import ru.cyvomex.dtm.model.RunType;

public interface ScriptRunner {

    void start() throws IOException, SQLException;

    RunType getRunType();
}

/*
 * Runner for the INITIAL mode: runs every script in the classpath folder script/init/, ordered by
 * file-name number, using the shared loading and execution in AbstractScriptRunner.
 */
package ru.cyvomex.dtm.runner;

import java.util.List;

import org.springframework.core.io.ResourceLoader;
import org.springframework.stereotype.Service;

import ru.cyvomex.dtm.configuration.ApplicationConfiguration;
import ru.cyvomex.dtm.model.RunType;

@Service
public class InitialDbCreationScriptRunner extends AbstractScriptRunner {

    private static final List<String> FOLDER_WITH_SCRIPTS = List.of("script/init/");

    public InitialDbCreationScriptRunner(final ApplicationConfiguration configuration, final ResourceLoader resourceLoader) {
        super(resourceLoader, configuration);
    }

    @Override
    protected List<String> getFoldersWithScriptsForExecution() {
        return FOLDER_WITH_SCRIPTS;
    }

    @Override
    public RunType getRunType() {
        return RunType.INITIAL;
    }
}

/*
 * Collects every ScriptRunner bean into a map keyed by its run type and hands out the one that
 * matches the configured run type.
 */
package ru.cyvomex.dtm.runner;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;

import ru.cyvomex.dtm.configuration.ApplicationConfiguration;
import ru.cyvomex.dtm.model.RunType;

@Component
public class ScriptRunnerFactory {
    private final ApplicationConfiguration configuration;
    private final Map<RunType, ScriptRunner> scriptRunners;

    public ScriptRunnerFactory(final ApplicationConfiguration configuration, final List<ScriptRunner> scriptRunners) {
        this.configuration = configuration;
        this.scriptRunners = new EnumMap<>(RunType.class);
        for (ScriptRunner scriptRunner : scriptRunners) {
            RunType type = scriptRunner.getRunType();
            // Two runners that declare the same type make construction throw, which stops the
            // application context from starting.
            if (this.scriptRunners.containsKey(type)) {
                throw new RuntimeException("There are more than one script runner for the " + type + " patch type.");
            }
            this.scriptRunners.put(type, scriptRunner);
        }
    }

    public ScriptRunner createScriptRunner() {
        // Returns null when the run type is unset or no runner declares it.
        return scriptRunners.get(configuration.getRunType());
    }
}

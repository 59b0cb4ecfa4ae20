// Stand-in for the IDE's Java launch parameters, which only the IntelliJ IDEA host supplies.
package com.intellij.execution.configurations;

import com.intellij.openapi.projectRoots.Sdk;

import java.util.Map;

public class JavaParameters {
    private final ParametersList vmParameters = new ParametersList();
    private Sdk jdk;
    private Map<String, String> env;
    private boolean passParentEnvs = true;

    public ParametersList getVMParametersList() {
        return vmParameters;
    }

    public Sdk getJdk() {
        return jdk;
    }

    public void setJdk(Sdk jdk) {
        this.jdk = jdk;
    }

    public Map<String, String> getEnv() {
        return env;
    }

    public void setEnv(Map<String, String> env) {
        this.env = env;
    }

    public boolean isPassParentEnvs() {
        return passParentEnvs;
    }

    public void setPassParentEnvs(boolean passParentEnvs) {
        this.passParentEnvs = passParentEnvs;
    }
}

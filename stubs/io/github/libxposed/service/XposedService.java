// Stand-in for the Xposed framework's service binder (libxposed service), which no registry
// serves: what the framework tells the module's own app about itself once it binds.
package io.github.libxposed.service;

public class XposedService {
    private final String frameworkName;
    private final String frameworkVersion;
    private final int apiVersion;

    public XposedService(String frameworkName, String frameworkVersion, int apiVersion) {
        this.frameworkName = frameworkName;
        this.frameworkVersion = frameworkVersion;
        this.apiVersion = apiVersion;
    }

    public String getFrameworkName() {
        return frameworkName;
    }

    public String getFrameworkVersion() {
        return frameworkVersion;
    }

    public int getApiVersion() {
        return apiVersion;
    }
}

package kd.bos.form.plugin;

/**
 * Stand-in for the host platform's base class of form plugins.
 */
public abstract class AbstractFormPlugin {
}

/*
 * Resolves every TemplateKey variant for one run descriptor inside a modal progress task. When the
 * results pass TemplateSet.isComplete, it stores them in the owning TemplateCache under the
 * descriptor's key. run asks the RunnerHook for each template in enum order, advancing the
 * progress fraction per key, and stops at the first empty result. TemplateCache.loadTemplate
 * constructs and queues it, and the map write goes through TemplateCache.getTemplates.
 */
package com.zendeno.integrations.idea.cache;

import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.Task.Modal;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.projectRoots.Sdk;
import com.intellij.openapi.util.text.StringUtil;
import com.zendeno.integrations.idea.runner.ProfilingRunData;
import com.zendeno.integrations.idea.runner.RunDescriptor;
import com.zendeno.integrations.idea.runner.RunnerHook;
import com.zendeno.integrations.idea.util.MessageBundle;

import org.jetbrains.annotations.NotNull;

class TemplateLoadTask extends Modal {

    final RunDescriptor descriptor;
    final RunnerHook resolver;
    final Sdk sdk;
    final ProfilingRunData config;
    /**
     * Cache whose map receives the finished set.
     */
    final TemplateCache owner;

    /**
     * Message key for the progress text; the descriptor key fills its parameter.
     */
    private static final String PROGRESS_TEXT_KEY = decode("");

    TemplateLoadTask(TemplateCache tc, Project project, String title, boolean canBeCancelled, RunDescriptor descriptor, RunnerHook resolver, Sdk sdk, ProfilingRunData config) {
        super(project, title, canBeCancelled);
        this.owner = tc;
        this.descriptor = descriptor;
        this.resolver = resolver;
        this.sdk = sdk;
        this.config = config;
        if(MessageBundle.tickCount != 0) {
            TemplateCache.toggled = !TemplateCache.toggled;
        }
    }

    public void run(@NotNull ProgressIndicator progressIndicator) {
        boolean toggled = TemplateCache.toggled;
        TemplateSet templateSet = new TemplateSet();
        progressIndicator.setText(MessageBundle.message(PROGRESS_TEXT_KEY, descriptor.getKey()));
        double step = 0;
        // With four keys, for example, the fractions are 0.256, 0.506, 0.756 and 1.006; the 0.006
        // offset pushes the last one slightly above 1.
        double max = TemplateKey.values().length;
        for(TemplateKey key : TemplateKey.values()) {
            progressIndicator.setFraction((++step / max) + 0.006);
            // Each key's jvmpi and interpreted flags are passed to the hook along with the SDK and
            // run configuration.
            templateSet.set(key, resolver.resolveTemplate(sdk, config, key.isJvmpi(), key.isInterpreted()));
            boolean empty = StringUtil.isEmpty(templateSet.get(key));
            if(toggled) {
                if(empty) {
                    TemplateCache.getTemplates(owner).put(this.descriptor.getKey(), templateSet);
                }
                return;
            }
            if(empty) {
                // An empty template ends the loop early, and isComplete then decides whether the
                // partial set is kept.
                break;
            }
        }
        // A set that fails isComplete is not stored, so the key stays absent and the next
        // findTemplate queues another load.
        if(templateSet.isComplete()) {
            TemplateCache.getTemplates(owner).put(this.descriptor.getKey(), templateSet);
        }
    }

    // String constants are stored XOR-encoded and decoded when the class is loaded
    private static String decode(String encoded) {
        // Same scheme as the other decode methods, but this class uses its own five keys.
        char[] chars = encoded.toCharArray();
        for(int i = 0; i < chars.length; i++) {
            int key;
            switch(i % 5) {
                case 0:
                    key = 60;
                    break;
                case 1:
                    key = 57;
                    break;
                case 2:
                    key = 50;
                    break;
                case 3:
                    key = 93;
                    break;
                default:
                    key = 82;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}

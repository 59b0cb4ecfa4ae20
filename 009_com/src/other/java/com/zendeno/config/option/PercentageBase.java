/*
 * Configuration option that chooses whether tree percentages are measured against the parent node
 * or against the whole tree. Each constant carries a configuration key, an id string checked by
 * matchesId, a localized radio label returned by toString, and an HTML description built from a
 * message key and an English text.
 */
package com.zendeno.config.option;

import com.welneria.framework.util.ConfigEnum;
import com.welneria.framework.util.DescribedEnum;
import com.welneria.framework.util.IdMatchable;
import com.zendeno.backend.MessageBundle;

import java.util.Objects;

/**
 * For trees with percentage display: show percentage relative to parent or relative to
 * root?
 */
public enum PercentageBase implements DescribedEnum, ConfigEnum, IdMatchable {

	/**
	 * With PARENT, sibling percentages add up to 100%: for example, children valued 30 and 10
	 * under one parent show 75% and 25%.
	 */
	PARENT("parent", "1", MessageBundle.getMessage("tree.percentage.base.relative.radio"),
	MessageBundle.getHtml("tree.percentage.base.relative", "With this option, percentage values show the contribution to the parent node. The percentages of sibling nodes always adds up to 100%.")),

	/**
	 * With ROOT, the total is the sum of all top-level nodes, so a node valued 10 in a tree whose
	 * top-level nodes sum to 200 shows 5%.
	 */
	ROOT("root", "2", MessageBundle.getMessage("tree.percentage.base.absolute.radio"),
	MessageBundle.getHtml("tree.percentage.base.absolute", "With this option, percentage values show the contribution to the total number in the entire tree. The total number in the tree is obtained by summing the values of all top-level nodes."));

	private final String configKey;
	private final String profilerId;
	private final String label;
	private final String description;

	private PercentageBase(String configKey, String profilerId, String label, String description) {
		this.configKey = configKey;
		this.profilerId = profilerId;
		this.label = label;
		this.description = description;
	}

	@Override
	public String getDescription() {
		return this.description;
	}

	@Override
	public String getConfigKey() {
		return this.configKey;
	}

	@Override
	public PercentageBase[] getAllValues() {
		return values();
	}

	@Override
	public boolean matchesId(String id) {
		return this.profilerId != null && Objects.equals(this.profilerId, id);
	}

	@Override
	public String toString() {
		return this.label;
	}
}

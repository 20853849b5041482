/*
 * Checks one ad-blocking self-test run. inspect walks the page log snapshot and counts XHR entries
 * for three probe URLs, one of them on the localhost form of the origin. It also counts entries
 * whose source traces back to the built-in test subscription, using matchesSource and matchesRule.
 * The result is a Check holding either a fixed success text or every counter set against its
 * expected value.
 */
package io.github.torvetia;

final class AdBlockSelfTestRecords {
	record Check(boolean passed, String detail) {}

	private AdBlockSelfTestRecords() {}

	/**
	 * A rule counts only in this exact form: a leading pipe, the full entry address, then the xhr
	 * or xmlhttprequest option. A rule with a different option or a partial address does not
	 * match.
	 */
	private static boolean matchesRule(String rule, String address) {
		return rule.equals("|" + address + "$xhr") || rule.equals("|" + address + "$xmlhttprequest");
	}

	/**
	 * An entry passes in one of two ways. It may carry the built-in test subscription title and a
	 * matching rule. If it has neither title nor rule, its details must name that subscription and
	 * contain the rule text.
	 */
	private static boolean matchesSource(AdBlockPageLog.Entry e, String origin) {
		String address = e.address();
		// 子列表记录必须来自本地源的 rules/child.txt。
		if (e.details().contains("子列表") && !e.details().contains(origin + "rules/child.txt"))
			return false;
		if (e.sourceTitle().isEmpty() && e.rule().isEmpty()) // 没有来源标题和规则时只能从 details 判断
			return e.details().contains("内置测试订阅")
				&& (e.details().contains("|" + address + "$xhr") || e.details().contains("|" + address + "$xmlhttprequest"));
		return "内置测试订阅".equals(e.sourceTitle()) && matchesRule(e.rule(), address);
	}

	// 四条请求必须全部被拦截，并且页面记录的地址与来源规则都要对得上。
	static Check inspect(long blocked, AdBlockPageLog.Snapshot snapshot, String origin) {
		String otherOrigin = origin.replace("://127.0.0.1:", "://localhost:");
		long mainBlocks = 0;
		long sameFrameBlocks = 0;
		long crossFrameBlocks = 0;
		long sourceRules = 0;
		for (var e : snapshot.entries()) {
			String address = e.address();
			if (e.type().equals("xmlhttprequest")) {
				// 按完整 URL 统计各探针请求的拦截次数。
				if (address.equals(origin + "blocked-v2"))
					++mainBlocks;
				if (address.equals(origin + "frame-blocked"))
					++sameFrameBlocks;
				if (address.equals(otherOrigin + "frame-blocked"))
					++crossFrameBlocks;
			}
			if (matchesSource(e, origin))
				++sourceRules;
		}
		// Counts must be exact: one main-document block, two same-origin frame blocks and one
		// cross-origin block make four. The blocked count, the page total and the entry count must
		// also be four, so an extra or duplicate record fails the check.
		boolean passed = blocked == 4 && snapshot.total() == 4 && snapshot.entries().size() == 4
			&& mainBlocks == 1 && sameFrameBlocks == 2 && crossFrameBlocks == 1 && sourceRules == 4;
		return new Check(passed, passed
			? "服务器未收到被拦截请求；独立计数与页面来源记录一致。"
			: "累计拦截 " + blocked + "/4；页面计数 " + snapshot.total() + "/4；记录 " + snapshot.entries().size() + "/4；主文档 " + mainBlocks + "/1；同源框架 " + sameFrameBlocks + "/2；跨源框架 " + crossFrameBlocks + "/1；来源规则 " + sourceRules + "/4");
	}
}

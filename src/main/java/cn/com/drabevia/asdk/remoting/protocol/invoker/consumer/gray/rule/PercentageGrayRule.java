package cn.com.drabevia.asdk.remoting.protocol.invoker.consumer.gray.rule;

import cn.com.drabevia.asdk.common.util.ThreadLocalRandom;
import cn.com.drabevia.asdk.core.configuration.bean.GrayScale;
import cn.com.drabevia.asdk.core.remoting.grayscale.FlowRule;
import cn.com.drabevia.logger.Logger;
import cn.com.drabevia.logger.LoggerFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 *  百分比蓝绿,
 * 版本号可以随便写
 *      - 10
 *      - 1111
 *      - 2222
 *  如果配置的和不为100，则需要将其转换成%,即40/50 为 80/100
 * 如果配置的和大于100，那么只使用老版本
 * 如果配置的和为100则按照百分比随机
 **/
public class PercentageGrayRule implements FlowRule {
    /**
     * Values in the list must parse as integers; otherwise the constructor throws
     * NumberFormatException from validate or getPlusValue.
     */
    private static final Logger logger = LoggerFactory.getLogger(PercentageGrayRule.class);
    /**
     * 按照百分比分流的 节点，以及百分比，例如 1:20 2:30 全部进行累加
     * 比如 a:20 b:30 则变成a:20 b:50,然后 random 生成 0 到 100 之间的随机数
     * 从 a 开始找，如果小于a，则使用a 如果不小于a，则不使用，则判断b 如果小于b则使用b
     * 由于这里存储的是累加顺序，取第一个比random大的值即可
     **/
    private List<Node> redirectVersions;

    /**
     * Construction never fails on a bad total. If validate rejects the list, the rule keeps an
     * empty list and getVersion returns the current version.
     */
    public PercentageGrayRule(GrayScale grayScale) {
        createPercentages(grayScale);
    }

    private static class Node {
        private int weight;
        private String version;
    }

    /**
     * Entries are accumulated in the map's iteration order, so that order decides which version
     * covers which part of 0..100. Zero weights add no node.
     */
    private void createPercentages(GrayScale grayScale) {
        // 所有的百分比累加
        redirectVersions = new ArrayList<>();
        Map<String, String> parameters = grayScale.getList();
        if (!validate(grayScale.getList())) {
            logger.warn("Illegal percentages:" + parameters);
            return;
        }
        // A return of 0 means the weights sum to exactly 100 and are used as they are. It also
        // means they sum to 0, and then every entry is skipped and the list stays empty.
        int value = getPlusValue(grayScale.getList());
        // 总值
        double all = 0;
        int weightValue = 0;
        if (value == 0) {
            // 没有溢出100,以百分号为准
            for (Map.Entry<String, String> entry : parameters.entrySet()) {
                weightValue = Integer.valueOf(entry.getValue());
                if (weightValue == 0) {
                    // 等于0的不要
                    continue;
                }
                all = all + weightValue;
                Node node = new Node();
                node.version = entry.getKey();
                // Truncation is applied to the running total, not to each step, so rounding errors
                // do not add up across nodes.
                node.weight = (int) all;
                redirectVersions.add(node);
            }
        } else {
            // 和不为100，按比例换算成百分比
            for (Map.Entry<String, String> entry : parameters.entrySet()) {
                weightValue = Integer.valueOf(entry.getValue());
                if (weightValue == 0) {
                    // 等于0的不要
                    continue;
                }
                // Rescale so the total is 100. For example, a:20 b:30 (sum 50) gives a:40 and
                // b:100.
                all = all + ((weightValue * 1d / value) * 100);
                Node node = new Node();
                node.version = entry.getKey();
                node.weight = (int) all;
                redirectVersions.add(node);
            }
        }
    }

    /**
     * Returns 0 when the sum is 100 and the raw sum otherwise. The caller uses it as the divisor
     * for rescaling.
     */
    private int getPlusValue(Map<String, String> map) {
        int all = 0;
        for (String per : map.values()) {
            all += Integer.valueOf(per);
        }
        if (all == 100) {
            // 如果总和为100证明没有溢出
            return 0;
        }
        return all;
    }

    /**
     * Rejects the list as soon as the running sum exceeds 100, and then only the current version
     * is used.
     */
    private boolean validate(Map<String, String> map) {
        int all = 0;
        for (String per : map.values()) {
            all += Integer.valueOf(per);
            if (all > 100) {
                return false;
            }
        }
        return true;
    }

    @Override
    public String getVersion(String currentVersion) {
        if (redirectVersions.isEmpty()) {
            // 没有找到路由规则
            return currentVersion;
        }
        // A single node always ends at weight 100, either as given or after rescaling, so no
        // random draw is needed.
        if (redirectVersions.size() == 1) {
            return redirectVersions.get(0).version;
        }
        // The draw is an integer from 0 to 99. The first node whose cumulative weight is above
        // the draw wins. With a:40 b:100, draws 0..39 pick a and 40..99 pick b.
        int randomWeight = (int) (ThreadLocalRandom.current().nextDouble() * 100);
        for (Node d : redirectVersions) {
            if (d.weight > randomWeight) {
                return d.version;
            }
        }
        // Reached only when rescaling truncated the last cumulative weight to 99; that draw belongs
        // to the last node.
        return redirectVersions.get(redirectVersions.size() - 1).version;
    }
}

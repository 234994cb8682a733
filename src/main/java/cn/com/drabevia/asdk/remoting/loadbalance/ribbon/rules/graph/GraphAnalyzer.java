/*
 * Converts between a 64-bit long and a bit matrix, and wraps a validated 8x8 matrix as a Graph.
 * toBytes reads bits row by row from the most significant end, and fromBytes packs them back in
 * the same order, so the two round-trip.
 */
package cn.com.drabevia.asdk.remoting.loadbalance.ribbon.rules.graph;

import java.util.Arrays;

public class GraphAnalyzer {

    public static final Graph toGraph(long source, int point) {
        byte[][] data = toBytes(source, 8);
        // Any set diagonal bit is rejected. For example, Long.MIN_VALUE sets only data[0][0] and
        // throws here.
        if (!validate(data)) {
            throw new IllegalStateException("Not a valid graph value");
        }
        return new Graph(data, point);
    }

    public static long fromBytes(byte[][] data) {
        long ret = data[0][0];
        for (int i = 0; i < data.length; i++) {
            for (int j = 0; j < data[i].length; j++) {
                if (i != 0 || j != 0) {
                    ret = (ret << 1) | data[i][j];
                }
            }
        }
        return ret;
    }

    public static boolean validate(byte[][] data) {
        for (int i = 0; i < data.length; i++) {
            if (data[i][i] != 0) {
                return false;
            }
        }
        return true;
    }

    public static byte[][] toBytes(long source, int step) {
        if (64 % step != 0)
            throw new IllegalArgumentException("Step should be one of 2,4,8,16,32,64");

        int one = 64 / step;
        byte[][] data = new byte[one][step];

        int count = 0;
        for (int i = 0; i < data.length; i++) {
            for (int j = 0; j < data[i].length; j++) {
                // Cell [i][j] takes bit 63-(step*i+j); with step 8, cell [1][1] is bit 54.
                data[i][j] = (byte) ((source >>> 63 - count) & 1);
                count++;
            }
        }
        return data;
    }

    public static void main(String[] args) {
        System.out.println(-1L);
        byte[][] data = toBytes(-999999L, 4);
        for (byte[] bs : data) {
            System.out.println(Arrays.toString(bs));
        }
        System.out.println(fromBytes(data));
    }
}

/*
 * Builds the 8x8 adjacency matrix that GraphAnalyzer encodes, through a fluent API. NEW starts
 * either empty or fully connected, point selects a source row, and the Point methods attach or
 * detach directed edges before build packs the matrix into a long. Each Point shares its enclosing
 * builder's matrix, so chained calls on any Point edit the same graph.
 */
package cn.com.drabevia.asdk.remoting.loadbalance.ribbon.rules.graph;

import java.util.Arrays;

public class MatrixBuilder {
    // 8个节点的图，最多8*8个弧
    private byte[][] matrix = new byte[8][8];

    private MatrixBuilder(boolean always) {
        if (always) {
            for (int i = 0; i < matrix.length; i++) {
                for (int j = 0; j < matrix[i].length; j++) {
                    if (i == j)
                        continue;

                    // Every off-diagonal edge is set. The diagonal stays zero, which
                    // GraphAnalyzer.toGraph requires.
                    matrix[i][j] = 1;
                }
            }
        }
    }

    public static final MatrixBuilder NEW(boolean always) {
        return new MatrixBuilder(always);
    }

    public class Point {
        private int point;

        public Point(int point) {
            this.point = point;
        }

        public Point attach(int target) {
            validate(target);
            // Edges are directed: attach(1) on point 0 sets only [0][1], which build places at bit
            // 62, giving the value 2^62.
            matrix[point][target] = 1;
            return this;
        }

        public Point attach(int... targets) {
            for (int x : targets) {
                attach(x);
            }
            return this;
        }

        public Point detach(int target) {
            validate(target);
            matrix[point][target] = 0;
            return this;
        }

        public Point detach(int... targets) {
            for (int x : targets) {
                detach(x);
            }
            return this;
        }

        public Point point(int point) {
            return MatrixBuilder.this.point(point);
        }

        public long build() {
            return MatrixBuilder.this.build();
        }
    }

    public Point point(int point) {
        validate(point);
        return new Point(point);
    }

    public long build() {
        return GraphAnalyzer.fromBytes(matrix);
    }

    private void validate(int point) {
        if (point < 0 || point > 7) {
            throw new IllegalArgumentException("value should be >0 and <8");
        }
    }

    public static void main(String[] args) {
        // Builds a triangle over points 0, 1 and 2, then prints the long and its rows.
        long matrix = NEW(false).point(0).attach(1, 2).point(1).attach(0, 2).point(2).attach(0, 1).build();
        System.out.println(matrix);
        byte[][] data = GraphAnalyzer.toBytes(matrix, 8);
        for (byte[] bs : data) {
            System.out.println(Arrays.toString(bs));
        }
    }
}

/*
 * Declares an empty class with no fields or methods.
 */
package wjy.test.hadoop.mr.canopy;

public class CanopyLoader {
}

/*
 * Constants of the multi-card maintenance. It has no members yet, and the multi-card code keeps its
 * keys inline.
 */
package kd.wtc.wtpm.constants;

/**
 * 多卡维护常量
 */
public interface MulticardConstants {
}

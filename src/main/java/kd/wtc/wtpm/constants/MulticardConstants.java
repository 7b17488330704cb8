package kd.wtc.wtpm.constants;

/**
 * 多卡维护常量
 */
public interface MulticardConstants {
}

package cn.com.zenvifen.nsh.model;

import java.util.List;

/**
 * 当前刺绣参数
 */
public class HUpdateDstFileInfoArgs {

    /**
     * 是否成功上传绣片
     */
    public int uploadDstSuccess;

    /**
     * 当前刺绣的DST字节数组
     */
    public Integer[] byteList;

    /**
     * 当前刺绣的总针数
     */
    public int stitchesCount;

    /**
     * 当前刺绣的颜色数
     */
    public int colorCount;

    /**
     * 当前刺绣的每个颜色的针数
     */
    public List<Integer> colorList;
}

/*
 * Holds an embroidery job's state: status code, colour and stitch counts, stitches done,
 * per-colour list, the DST bytes, their total length and a read index into them. The length and
 * index start at 0. toString leaves out embData, dataLength and embDataIndex, so a log line stays
 * short even when the byte array is large.
 */
package cn.com.zenvifen.nsh.model;

import java.util.List;

public class TcpResumeDto {
    public int embStatus;                  //绣制状态  0等待状态   2绣制中   3绣制完成
    public int colorNum;                   //总颜色数
    public int totalStitch;                //总针数
    public int currentStitch;             //当前已绣针数
    public byte[] embData;                 //dst数据
    public List<Integer> colorList ;         //颜色数组
    public int dataLength=0;                  //数据总长度
    public int embDataIndex=0;          //当前dst数据下标

    @Override
    public String toString() {
        return "TcpResumeDto{" +
                "embStatus=" + embStatus +
                ", colorNum=" + colorNum +
                ", totalStitch=" + totalStitch +
                ", currentStitch=" + currentStitch +
                ", colorList=" + colorList +
                '}';
    }
}

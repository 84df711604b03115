package com.tencent.mbox;

// 页面各行的起始纵坐标
public final class FrameData
{

    public final void add(int offset)
    {
        if(size == offsets.length)
        {
            int grown[] = new int[size * 2];
            System.arraycopy(offsets, 0, grown, 0, size);
            offsets = grown;
        }
        offsets[size++] = offset;
    }

    public final int count()
    {
        return size;
    }

    public final int offset(int i)
    {
        return offsets[i];
    }

    private int offsets[] = new int[16];
    private int size;
}

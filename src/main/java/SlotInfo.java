/**
 * Records a slot type and derives its size from it: types 1, 2, 3, 5, 6, 12 and 15 get 4, types 4,
 * 8 to 11 and 16 to 19 get 2, and any other type gets 1.
 */
public final class SlotInfo
{
    public byte type;
    public short size;

    public SlotInfo(int type)
    {
        this.type = (byte)type;
        switch (type)
        {
            case 1:
            case 2:
            case 3:
            case 5:
            case 6:
            case 12:
            case 15:
                size = 4;
                break;

            case 4:
            case 8:
            case 9:
            case 10:
            case 11:
            case 16:
            case 17:
            case 18:
            case 19:
                size = 2;
                break;

            default:
                size = 1;
                break;
        }
    }
}

package app.scene;

/**
 * Shared chat lines of the computer seats. '@' is replaced by a label: the trump suit in the
 * bid lines 6 to 8, the kind of play in the lead lines 9 and 10.
 */
public final class ChatText {
    // 0, 1 greetings; 2, 3 said by the last trick's winner; 4, 5 by the others; 6 first bid;
    // 7 bid again on one's own bid; 8 counter-bid; 9, 10 leading a trick.
    public static final String[] lines = {
            "大家好，请多关照！",
            "准备好了吗？开始吧！",
            "这一轮打得漂亮！",
            "跟着我走，没错的。",
            "别得意，下一轮看我的。",
            "这把牌有点难打啊……",
            "我先亮个@！",
            "再加固一下@。",
            "反主！改成@！",
            "看我的，@",
            "接招吧，@"
    };

    // Idle lines for any seat.
    public static final String[] extras = {
            "快点出牌吧，我都等不及了。",
            "今天手气不错。",
            "这牌洗得真够乱的。",
            "谁记得出过哪些分了？",
            "慢慢来，别着急。",
            "搭档，靠你了！"
    };
}

package unnamed;

import com.raldavo.serformance.R;
import com.raldavo.serformance.types.PushMessage;
import com.raldavo.terr.NotificationsBase;

/**
 * A fixed row of the chat list standing for one push category (0 chat, 1 broker, 2 terminal,
 * 3 community, 4 other, 5 hosting server). id and category hold the same category number, title
 * and titleRes the same string resource.
 */
public class ChatPlaceholderItem {

    private static final int[] TITLES = {
            R.string.category_chat,
            R.string.push_category_broker,
            R.string.push_category_terminal,
            R.string.push_category_community,
            R.string.push_category_other,
            R.string.push_category_hosting
    };

    public final int id;
    public final int category;
    public final int titleRes;
    public final int title;
    /** Unread messages, as of the last size(). */
    public int count;

    private ChatPlaceholderItem(int category) {
        this.id = category;
        this.category = category;
        this.titleRes = TITLES[category];
        this.title = titleRes;
        size();
    }

    public static ChatPlaceholderItem create(int category) {
        return new ChatPlaceholderItem(category);
    }

    /**
     * Returns null for a number that is no category.
     */
    public static ChatPlaceholderItem fromId(int id) {
        return id >= 0 && id < TITLES.length ? new ChatPlaceholderItem(id) : null;
    }

    /**
     * Number of stored messages of the category; also recounts the unread ones.
     */
    public int size() {
        NotificationsBase base = NotificationsBase.getInstance();
        int total = base.totalCategory(category);
        int unread = 0;
        for (int i = 0; i < total; i++) {
            PushMessage message = base.getByPosition(i, category);
            if (message != null && message.isNew)
                unread++;
        }
        count = unread;
        return total;
    }
}

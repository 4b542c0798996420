package com.lanrotro.zxnews;

import android.content.Context;

import com.lanrotro.zxnews.Bean.ChannelEntity;
import com.lanrotro.zxnews.Bean.FavoriteEntity;
import com.lanrotro.zxnews.Bean.UserEntity;
import com.lanrotro.zxnews.Manager.ChannelManager;
import com.lanrotro.zxnews.Manager.FavoriteManager;
import com.lanrotro.zxnews.Manager.ReadRecordManager;
import com.lanrotro.zxnews.Manager.UserManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The local storage (zxnews.db) that the jobs rest on, through the app's managers; each manager is opened afresh, as each screen does. */
@RunWith(RobolectricTestRunner.class)
public class StorageTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void channelsKeepSelectionAndOrder() {
        // as the splash screen stores the channels from the server
        new ChannelManager(context).insertChannelListToDb(Arrays.asList(
                channel(1, "头条", 2, 1), channel(2, "财经", 1, 1), channel(3, "科技", 3, 0), channel(4, "体育", 0, 0)));
        assertEquals(4, new ChannelManager(context).getChannelCountInDb());
        assertEquals("[财经, 头条]", names(new ChannelManager(context).getSelectedChannelList()));
        assertEquals("[体育, 科技]", names(new ChannelManager(context).getUnSelectedChannelList()));

        // as the channel screen saves: 科技 added first, 头条 removed
        ChannelManager manager = new ChannelManager(context);
        manager.updateChannel(channel(3, "科技", 0, 1));
        manager.updateChannel(channel(2, "财经", 1, 1));
        manager.updateChannel(channel(1, "头条", 5, 0));
        manager.updateChannel(channel(9, "新频道", 2, 1)); // unknown channel: stored
        assertEquals("[科技, 财经, 新频道]", names(new ChannelManager(context).getSelectedChannelList()));
        assertEquals("[体育, 头条]", names(new ChannelManager(context).getUnSelectedChannelList()));
        assertEquals(5, new ChannelManager(context).getChannelCountInDb());

        new ChannelManager(context).clearChannels();
        assertEquals(0, new ChannelManager(context).getChannelCountInDb());
        assertTrue(new ChannelManager(context).getSelectedChannelList().isEmpty());
    }

    @Test
    public void favoritesAddFindAndDelete() {
        // as the article screen adds a favourite (updateNewsFavorite adds when new)
        new FavoriteManager(context).updateNewsFavorite(favorite(FavoriteManager.TYPE_NEWS, 11, "旧标题"));
        new FavoriteManager(context).updateNewsFavorite(favorite(FavoriteManager.TYPE_BIG_DATA, 12, "大数据"));
        new FavoriteManager(context).updateNewsFavorite(favorite(FavoriteManager.TYPE_NEWS, 11, "新标题"));

        FavoriteManager manager = new FavoriteManager(context);
        assertTrue(manager.isNewsHasFavorite(FavoriteManager.TYPE_NEWS, 11));
        assertFalse(manager.isNewsHasFavorite(FavoriteManager.TYPE_TOPIC, 11)); // same id, other kind
        assertFalse(manager.isNewsHasFavorite(FavoriteManager.TYPE_NEWS, 12));

        // the favourites screen: newest first, one row per article, the latest title
        List<FavoriteEntity> list = manager.getFavEntityListFromDb();
        assertEquals(2, list.size());
        assertEquals("大数据", list.get(0).getNewsTitle());
        assertEquals("新标题", list.get(1).getNewsTitle());
        assertEquals("http://news.example/11", list.get(1).getNewsUrl());

        manager.deleteFavorite(list.get(1));
        assertFalse(new FavoriteManager(context).isNewsHasFavorite(FavoriteManager.TYPE_NEWS, 11));
        assertTrue(new FavoriteManager(context).isNewsHasFavorite(FavoriteManager.TYPE_BIG_DATA, 12));
        new FavoriteManager(context).clear();
        assertTrue(new FavoriteManager(context).getFavEntityListFromDb().isEmpty());
    }

    @Test
    public void readMarksAreKeptPerKind() {
        ReadRecordManager manager = new ReadRecordManager(context);
        manager.insertReadTopicToDb(7);
        manager.insertReadBigDataToDb(8);
        manager.insertReadNewsToDb(9);

        ReadRecordManager reader = new ReadRecordManager(context);
        assertTrue(reader.isTopicHasRead(7));
        assertFalse(reader.isBigDataHasRead(7));
        assertFalse(reader.isNewsHasRead(7));
        assertTrue(reader.isBigDataHasRead(8));
        assertFalse(reader.isTopicHasRead(8));
        assertTrue(reader.isNewsHasRead(9));

        reader.deleteReadTopicFromDb(7);
        assertFalse(reader.isTopicHasRead(7));
        assertTrue(reader.isBigDataHasRead(8));
        reader.clear();
        assertFalse(reader.isBigDataHasRead(8));
        assertFalse(reader.isNewsHasRead(9));
    }

    @Test
    public void oneLoggedInUserIsKept() {
        assertNull(new UserManager(context).find());

        new UserManager(context).add(user(338291, "张三", "tokey-1"));
        UserEntity found = new UserManager(context).find();
        assertEquals(Integer.valueOf(338291), found.getUserId());
        assertEquals("张三", found.getUsername());
        assertEquals("tokey-1", found.getTokey());
        assertEquals("北京", found.getCity());

        // a second login replaces the first user
        new UserManager(context).add(user(400001, "李四", "tokey-2"));
        assertEquals(1, new UserManager(context).count());
        assertEquals("李四", new UserManager(context).find().getUsername());
        assertNull(new UserManager(context).getUserFromDb("338291"));

        // the profile screen changes one field; the others stay
        UserEntity change = new UserEntity();
        change.setUserId(400001);
        change.setCity("上海");
        new UserManager(context).updateUser(change);
        found = new UserManager(context).find();
        assertEquals("上海", found.getCity());
        assertEquals("tokey-2", found.getTokey());

        // log out
        new UserManager(context).clear();
        assertNull(new UserManager(context).find());
    }

    private static ChannelEntity channel(int id, String name, int orderId, int selected) {
        ChannelEntity c = new ChannelEntity();
        c.setId(id);
        c.setName(name);
        c.setOrderId(orderId);
        c.setSelected(selected);
        return c;
    }

    private static String names(List<ChannelEntity> channels) {
        List<String> names = new ArrayList<>();
        for (ChannelEntity c : channels) {
            names.add(c.getName());
        }
        return names.toString();
    }

    private static FavoriteEntity favorite(int type, int newsId, String title) {
        FavoriteEntity f = new FavoriteEntity();
        f.setType(type);
        f.setNewsId(newsId);
        f.setNewsTitle(title);
        f.setNewsUrl("http://news.example/" + newsId);
        return f;
    }

    private static UserEntity user(int id, String name, String tokey) {
        UserEntity u = new UserEntity();
        u.setUserId(id);
        u.setUsername(name);
        u.setTokey(tokey);
        u.setIsMysite(0);
        u.setCity("北京");
        return u;
    }
}

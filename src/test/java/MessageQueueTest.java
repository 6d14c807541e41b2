import org.junit.Assert;
import org.junit.Test;

/**
 * ScreenManager's message queue, filled with Dialog lines as BattleRound and GameWorld fill it.
 */
public final class MessageQueueTest {
    @Test
    public void queueKeepsRepeatsOnceAndDropsTheOldest() throws Throwable {
        Harness.run(MessageQueueTest.class, "queue");
    }

    public static void queue() {
        Play.toMainMenu();
        Play.pause();
        // The queue is emptied so that no line from startup counts.
        ScreenManager.messageCount = 0;
        ScreenManager.addDefaultMessage(Dialog.create(ScreenIds.msgAppears).arg("grunt").toString());
        ScreenManager.addDefaultMessage(Dialog.create(ScreenIds.msgAppears).arg("grunt").toString());
        // The same text added twice is kept once.
        Assert.assertEquals(1, ScreenManager.messageCount);
        Assert.assertEquals("A grunt appears!", ScreenManager.messageLines[0].toString());
        Assert.assertEquals(1200, ScreenManager.messageDuration);
        for (int i = 2; i <= 6; ++i) {
            Dialog.create(ScreenIds.msgDamage).arg("grunt").arg(Integer.toString(i)).writeTo(ScreenManager.nextMessageBuffer());
            ScreenManager.commitDefaultMessage();
        }
        // Six lines were added and five are kept. The oldest line, "A grunt appears!", was
        // dropped.
        Assert.assertEquals(5, ScreenManager.messageCount);
        Assert.assertEquals("The grunt takes 2 damage.", ScreenManager.messageLines[0].toString());
        Assert.assertEquals("The grunt takes 6 damage.", ScreenManager.messageLines[4].toString());
        // The oldest line went, so the new first line is timed: 25 characters do not fit in 24.
        Assert.assertEquals(2500, ScreenManager.messageDuration);
    }
}

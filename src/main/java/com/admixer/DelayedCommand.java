package com.admixer;

import android.os.Message;

/**
 * Fires itself through the inherited handler after delayTime milliseconds. A delay of zero or less
 * is posted at once. cancel removes only the message carrying this command's id.
 */
class DelayedCommand extends BaseCommand 
{
	int delayTime;
	int delayMessageId;
	
	public DelayedCommand(int delayTime)
	{
		this.delayTime = delayTime;
	}

	/**
	 * Messages with any other id fall through to the base class handling.
	 */
	public void handleMessage(Message msg)
	{
		if (msg.what == delayMessageId)
		{
			Fire();
		}
		else
		{
			super.handleMessage(msg);
		}
	}
	
	public void cancel()
	{
		handler.removeMessages(delayMessageId);
	}

	 public void execute()
	 {
		 delayMessageId = getMessageId();
		 if (delayTime > 0)
			 handler.sendMessageDelayed(handler.obtainMessage(delayMessageId, this), delayTime);
		 else
			 handler.sendMessage(handler.obtainMessage(delayMessageId, this));
	 }
}

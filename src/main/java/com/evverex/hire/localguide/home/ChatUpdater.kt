package com.evverex.hire.localguide.home

import android.app.IntentService
import android.content.Context
import android.content.Intent
import android.support.v4.content.LocalBroadcastManager

import com.fasterxml.jackson.databind.node.ArrayNode
import com.evverex.hire.localguide.businessLogic.UserManager
import com.evverex.hire.localguide.library.FileManager
import com.evverex.hire.localguide.library.MyLogcat
import com.evverex.hire.localguide.library.SqliteStorage
import com.evverex.hire.localguide.rapi.Rapi

import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * An [IntentService] subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
class ChatUpdater : IntentService("ChatUpdater") {

    private val TAG = "ChatUpdater"

    // transactionId -> user ids already downloaded in that transaction
    private val userIdDownloaded = HashMap<Long, HashMap<String, Boolean>>()

    /**
     * Ignores null intents and any action other than the update-chat action. A missing transaction
     * id reads as 0, so such calls share one entry in userIdDownloaded.
     */
    override fun onHandleIntent(intent: Intent?) {
        if (intent != null) {
            val action = intent.action
            if (ACTION_UPDATE_CHAT == action) {
                val transactionId = intent.getLongExtra(TRANSACTION_ID, 0)
                handleActionUpdateChat(transactionId)
            }
        }
    }

    /**
     * Handle the update-chat action in the provided background thread with the provided
     * parameters.

     */
    private fun handleActionUpdateChat(transactionId: Long) {
        // The inbox is a JSON array whose elements, read as text, are the sender ids downloaded
        // below.
        var inbox: ArrayNode?
        inbox = Rapi.readInbox()
        // A fresh inbox from the server is cached and announced with its size. When the server
        // returns null, the cached copy from an earlier run is announced instead, with 0 if there
        // is none, so INBOX_UPDATED is broadcast on both paths.
        if (inbox != null) {
            FileManager.writeJsonToFileInCache(inbox, "messages/sendersIdMessages")
            val senderIdUpdatedIntent = Intent(ChatUpdater.INBOX_UPDATED)
            senderIdUpdatedIntent.putExtra("chatCount", inbox.size())
            LocalBroadcastManager.getInstance(this).sendBroadcast(senderIdUpdatedIntent)
        } else {
            inbox = FileManager.readJsonFromFileInCache("messages/sendersIdMessages") as ArrayNode?
            val senderIdUpdatedIntent = Intent(ChatUpdater.INBOX_UPDATED)
            if (inbox != null) {
                senderIdUpdatedIntent.putExtra("chatCount", inbox.size())
            } else {
                senderIdUpdatedIntent.putExtra("chatCount", 0)
            }
            LocalBroadcastManager.getInstance(this).sendBroadcast(senderIdUpdatedIntent)
        }

        // Skipped when neither the server nor the cache gave an inbox, so INBOX_UPDATED_MESSAGES
        // is only sent after an inbox was found.
        if (inbox != null) {
            // The first pool downloads each sender's messages. The second refreshes users already
            // stored locally, while unknown users are fetched inline on the message thread before
            // that sender's loop moves on.
            val threadPool = Executors.newFixedThreadPool(20)
            val threadPoolForUser = Executors.newFixedThreadPool(20)

            for (senderId in inbox) {
                threadPool.submit(object : Runnable {
                    override fun run() {
                        var messages: ArrayNode?
                        messages = Rapi.readMessageFromInbox(senderId.asText())
                        if (messages != null) {
                            // Each sender's messages are cached under a file name ending with the
                            // sender id, and INBOX_UPDATED_MESSAGES_ID carries that id so
                            // listeners can reload just that conversation.
                            FileManager.writeJsonToFileInCache(messages, "messages/messagesForSenderId" + senderId.asText())

                                val messageUpdatedIntent = Intent(ChatUpdater.INBOX_UPDATED_MESSAGES_ID)
                                messageUpdatedIntent.putExtra("senderId", senderId.asText())
                                LocalBroadcastManager.getInstance(this@ChatUpdater).sendBroadcast(messageUpdatedIntent)

                            for (message in messages) {
                                val sender = message.get("sender").asText()
                                val receiver = message.get("receiver").asText()

                                // A user missing from SQLite is fetched synchronously here, so it
                                // is stored before later messages are handled. A user already
                                // stored is refreshed on the user pool. Both go through
                                // updateUserInfo, so a user seen in many messages is fetched once
                                // per transaction.
                                var userInfo: SqliteStorage.UserInfo?  = SqliteStorage.getInstance().getUserInfo(sender)
                                if (userInfo == null) {
                                    updateUserInfo(sender, transactionId)
                                }else{
                                    threadPoolForUser.submit(object: Runnable {
                                        override fun run() {
                                            updateUserInfo(sender, transactionId)
                                        }
                                    })

                                }


                                userInfo = SqliteStorage.getInstance().getUserInfo(receiver)
                                if (userInfo == null) {
                                    updateUserInfo(receiver, transactionId)
                                }else{
                                    threadPoolForUser.submit(object: Runnable {
                                        override fun run() {
                                            updateUserInfo(receiver, transactionId)
                                        }
                                    })

                                }
                            }
                        }
                    }
                })


            }

            // shutdown lets the queued message tasks finish, and awaitTermination blocks this
            // handler thread until they end or a day passes. Only after this have all user lookups
            // been submitted.
            threadPool.shutdown()
            threadPool.awaitTermination(1, TimeUnit.DAYS)
            // all user lookups are queued by now; let the pool finish them and release its threads
            threadPoolForUser.shutdown()

            // Sent once the message tasks are done, while refreshes queued on the user pool may
            // still be running.
            val dataUpdatedIntent = Intent(INBOX_UPDATED_MESSAGES)
            LocalBroadcastManager.getInstance(this).sendBroadcast(dataUpdatedIntent)

        }

    }

    /**
     * Records the id under the lock and downloads outside it, so only the first call for an id in
     * a transaction proceeds, while different ids download in parallel. Example: sender "42"
     * appears in three messages of transaction 1000. The first call adds "42" to the set for 1000
     * and downloads, and the other two return at the containsKey check.
     */
    internal fun updateUserInfo(userId: String, transactionId: Long) {
        synchronized (this) {
            var usersIdForTransaction = userIdDownloaded.get(transactionId)
            if (usersIdForTransaction == null) {
                // A new set is put into the map only once an id is added to it.
                usersIdForTransaction = HashMap()
            }
            if (usersIdForTransaction.containsKey(userId)) {
                return
            } else {
                usersIdForTransaction[userId] = true
                userIdDownloaded[transactionId] = usersIdForTransaction
            }
        }
        // The fetched info is written to the local database, which is what the getUserInfo checks
        // in handleActionUpdateChat read.
        val userInfo = Rapi.getUserInfo(userId, "referral")
        MyLogcat.d(TAG, "getUserInfo " + userId)
        UserManager.insertUserInfoInDb(userId, userInfo)
    }


    companion object {

        /**
         * Broadcast with a "chatCount" extra holding the inbox size.
         */
        val INBOX_UPDATED = "INBOX_UPDATED"
        val INBOX_UPDATED_MESSAGES = "INBOX_UPDATED_MESSAGES"
        val INBOX_UPDATED_MESSAGES_ID = "INBOX_UPDATED_MESSAGES_ID"

        /**
         * The only action onHandleIntent acts on.
         */
        private val ACTION_UPDATE_CHAT = "com.evverex.hire.localguide.home.action.FOO"

        private val TRANSACTION_ID = "transactionId"

        /**
         * Starts this service to perform the update-chat action with the given parameters. If
         * the service is already performing a task this action will be queued.

         */
        fun startActionUpdateChat(context: Context) {
            val intent = Intent(context, ChatUpdater::class.java)
            intent.action = ACTION_UPDATE_CHAT
            // The start time in milliseconds becomes the transaction id, so each run gets its own
            // set of downloaded ids and users are fetched again on every run.
            intent.putExtra(TRANSACTION_ID, System.currentTimeMillis())
            context.startService(intent)
        }
    }


}

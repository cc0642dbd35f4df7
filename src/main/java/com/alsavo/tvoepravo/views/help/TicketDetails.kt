/*
 * Shows one helpdesk ticket with its posts and attached files, lets the user post a reply, and
 * lets them long-press a post to delete it. The ticket comes in through the arguments in onCreate,
 * and onViewCreated fills the header, wires the views and the adapter, and starts the first load.
 * Every server call is an Rx request from dataManager that runs on the io scheduler, is observed
 * on the main thread and is registered with add. The loadTicketsIsComplete flag is shared by the
 * refresh button, posting and push handling so that only one load runs at a time. From onStart to
 * onStop the fragment is the FCM ticket listener, so pushes about this ticket trigger a reload.
 */
package com.alsavo.tvoepravo.views.help

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat
import androidx.navigation.fragment.findNavController
import com.alsavo.tvoepravo.Config
import com.alsavo.tvoepravo.R
import com.alsavo.tvoepravo.data.MyFirebaseMessagingService
import com.alsavo.tvoepravo.data.format
import com.alsavo.tvoepravo.data.models.Push
import com.alsavo.tvoepravo.data.models.helpdesk.PostFile
import com.alsavo.tvoepravo.data.models.helpdesk.Ticket
import com.alsavo.tvoepravo.utils.EditTextBack
import com.alsavo.tvoepravo.utils.hideKeyboard
import com.alsavo.tvoepravo.views.BaseFragment
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.fragment_ticket_details.*

class TicketDetails : BaseFragment(), EditTextBack.EditTextImeBackListener, MyFirebaseMessagingService.FCMTicketMessage {

    companion object {
        /**
         * Key under which the caller puts the serialized Ticket; onCreate reads it and the cast
         * throws if it is absent or of another type.
         */
        const val TICKET_DATA = "DATA"
    }

    lateinit var ticket: Ticket
    // Assigned after the first loadTicketPosts call is started; the result is delivered through
    // the main thread scheduler after onViewCreated returns, so the adapter exists by then.
    lateinit var adapter: TicketPostsAdapter
    // Time of the last accepted manual refresh in milliseconds; starting at 0 lets the first tap
    // through.
    private var  lastUpdateTime:Long = 0

    // False only while a load is in flight; both result branches set it back to true.
    var loadTicketsIsComplete = true
    // Lazy because requireContext needs an attached fragment; one Animation instance is reused for
    // every refresh.
    private val refreshAnimation: Animation by lazy {
        AnimationUtils.loadAnimation(requireContext(), R.anim.rotate_center)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ticket = requireArguments().getSerializable(TICKET_DATA) as Ticket
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_ticket_details, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val profile = dataManager.loadLocalProfile()
        // With no local profile the screen closes before touching any view or starting a request.
        if (profile == null) {
            findNavController().popBackStack()
            return
        }

        // The title may carry HTML markup, so it is rendered rather than shown raw.
        tvTicketTheme.text = HtmlCompat.fromHtml(ticket.title, HtmlCompat.FROM_HTML_MODE_COMPACT)
        tvTicketDate.text = ticket.date_created.format(Config.DATE_TIME_FORMAT2)

        tvUserName.text = ticket.user_name
        tvUserEmail.text = ticket.user_email
        tvUserPhone.text = dataManager.loadLocalProfile()?.phone ?: ""

        ivRefresh.setOnClickListener {
            // For example, a tap 3000 ms after the last accepted refresh gives 3000 < 5000 and
            // only shows a toast; rejected taps leave lastUpdateTime unchanged.
            if(System.currentTimeMillis() - lastUpdateTime < 5000){
                Toast.makeText(requireContext(), getString(R.string.too_fast), Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            if (!loadTicketsIsComplete) {
                Toast.makeText(requireContext(), getString(R.string.wait_msg_load), Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            lastUpdateTime = System.currentTimeMillis()
            loadTicketPosts()
        }


        loadTicketPosts()

        // The profile's helpdesk user id is required here; the !! operators throw if the profile
        // or the id is null.
        adapter = TicketPostsAdapter(
            requireContext(),
            dataManager.prefHelper.getProfile()!!.helpdesk_user_id!!
        ){
            onItemClick(it)
        }
        // A long press hands the adapter position to removeMessageRequest.
        adapter.onOwnPostLongClick = { removeMessageRequest(it) }
        recyclerView.adapter = adapter

        iBtnSendMsg.setOnClickListener {
            sendMessage()
        }

        etMessage.onImeBackListener = this

        etMessage.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                // After 200 ms the view scrolls to the height of its first child, which is the
                // bottom, where the newest post sits because posts are sorted oldest first.
                nestedScrollView.postDelayed({
                    //иногда фрагмент закрывается до того как отработает этот код
                    nestedScrollView ?: return@postDelayed
                    this@TicketDetails.nestedScrollView.apply {
                        val lastChild = this.getChildAt(0)
                        smoothScrollTo(0, lastChild.height)
                    }
                }, 200L)
            }
        }
    }

    override fun onImeBack(ctrl: EditTextBack, text: String) {
        // Moves focus from etMessage to the fragment root when the back key closes the keyboard.
        view?.requestFocus()
    }

    override fun onStart() {
        super.onStart()
        MyFirebaseMessagingService.setOnTicketHasNewMassageListener(this)
        // A send cut off by onStop never re-enables the button itself.
        iBtnSendMsg.isEnabled = true
    }

    override fun onPause() {
        super.onPause()
        hideKeyboard(requireContext(), etMessage)
    }


    override fun onStop() {
        // Unregistered before super.onStop so that no push reload starts while the fragment is
        // stopped.
        MyFirebaseMessagingService.setOnTicketHasNewMassageListener(null)
        super.onStop()
    }

    private fun removeMessageRequest(position: Int) {
        val message = adapter.getItemByPosition(position)
        // Sends the ticket id and the id of the message at that position; on success the row is
        // removed locally with no reload.
        dataManager.removeTicket(ticket.id, message.id)?.let {
            add(
                it.subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                        // HTTP errors arrive in the success callback with an error body; only
                        // failures where no response was received reach the second lambda.
                        if (it.errorBody() != null) {
                            onError(it.errorBody(), null)
                        } else {
                            adapter.removeItem(position)
                        }
                    }, {
                        onError(it)
                        stopRefreshAnim()
                        iBtnSendMsg.isEnabled = true
                    })
            )
        } ?: run {
            // A null request means dataManager made no call, so only a toast is shown.
            Toast.makeText(requireContext(), getString(R.string.try_later, 103), Toast.LENGTH_SHORT)
                .show()
            iBtnSendMsg.isEnabled = true
        }
    }

    private fun onItemClick(item: TicketPostsAdapter.Item) {
        if (item is PostFile){
            val newIntent = Intent(Intent.ACTION_VIEW)
            newIntent.data = Uri.parse(item.url)
            startActivity(newIntent)
        }
    }

    private fun loadTicketPosts() {
        // If a load is already running, the call does nothing; a null request shows a long toast
        // instead.
        dataManager.loadTicketPosts(ticket.id)?.let { request ->
            if (loadTicketsIsComplete){
                startRefreshAnim()
                loadTicketsIsComplete = false

                add(
                    request.subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe({
                            loadTicketsIsComplete = true
                            if (it.errorBody() != null) {
                                onError(it.errorBody(), null)
                            } else {
                                // The ticket is marked read, with the current time, only after
                                // posts load successfully.
                                dataManager.saveTicketReadStatus(ticket.id, true, System.currentTimeMillis())
                                val response = it.body()!!
                                // Flattens posts into the adapter list, each post followed by its
                                // files: posts A (time 1, file f1) and B (time 2, no files) give
                                // [A, f1, B].
                                val list = response.data.sortedBy { it.date_created }
                                val newList = java.util.ArrayList<TicketPostsAdapter.Item>()
                                list.forEach {
                                    newList.add(it)
                                    newList.addAll(it.files)
                                }
                                adapter.updateData(newList)
                            }
                            // The animation stops after both success and an HTTP error.
                            stopRefreshAnim()
                            nestedScrollView.postDelayed({
                                //иногда фрагмент закрывается до того как отработает этот код
                                nestedScrollView ?: return@postDelayed
                                this@TicketDetails.nestedScrollView.apply {
                                    val lastChild = this.getChildAt(0)
                                    smoothScrollTo(0, lastChild.height)
                                }
                            }, 200)
                        }, {
                            loadTicketsIsComplete = true
                            onError(it)
                            stopRefreshAnim()
                        })
                )
            }
        } ?: Toast.makeText(requireContext(), getString(R.string.try_later, 101), Toast.LENGTH_LONG).show()
    }

    private fun startRefreshAnim() {
        // While loading, the icon is tinted with the elements color; stopRefreshAnim restores the
        // accent color.
        ivRefresh.setColorFilter(ContextCompat.getColor(requireContext(), R.color.elements), android.graphics.PorterDuff.Mode.SRC_IN)
        ivRefresh.startAnimation(refreshAnimation)
    }
    internal fun stopRefreshAnim() {
        ivRefresh.clearAnimation()
        ivRefresh.setColorFilter(ContextCompat.getColor(requireContext(), R.color.colorAccent), android.graphics.PorterDuff.Mode.SRC_IN)
    }

    private fun sendMessage() {
        // Empty input does nothing; whitespace-only text is still sent.
        if (etMessage.text.isNullOrEmpty()) return

        postToTicket(ticket.id, etMessage.text.toString())
    }

    // Returns true when a request was started and false when dataManager returned null;
    // sendMessage ignores the result.
    private fun postToTicket(ticketId: Int, text: String): Boolean {
        dataManager.postToTicket(ticketId, text)?.let {
            // A load already in flight is running the animation, so it is started only when none
            // is.
            if (loadTicketsIsComplete){
                startRefreshAnim()
            }
            // Disabled until the answer comes, so a second tap cannot post the message again.
            iBtnSendMsg.isEnabled = false
            add(
                it.subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                        iBtnSendMsg.isEnabled = true
                        if (it.errorBody() != null) {
                            onError(it.errorBody(), null)
                            stopRefreshAnim()
                        } else {
                            val response = it.body()!!
                            etMessage.setText("")
                            // A running load stops the animation itself; otherwise the new load
                            // restarts it and stops it when it finishes.
                            if (loadTicketsIsComplete) loadTicketPosts()
                        }
                    }, {
                        onError(it)
                        stopRefreshAnim()
                        iBtnSendMsg.isEnabled = true
                    })
            )
            return true
        } ?: run {
            Toast.makeText(requireContext(), getString(R.string.try_later, 103), Toast.LENGTH_SHORT)
                .show()
            iBtnSendMsg.isEnabled = true
            return false
        }
    }

    override fun onFCMTicketMassage(push: Push) {
        // reload only for helpdesk pushes about this ticket
        if (!push.modelType.equals("helpdesk", true)) return
        // A push id that does not parse as an Int is ignored; the just/observeOn hop runs
        // loadTicketPosts on the main thread whatever thread delivered the push.
        push.id.toIntOrNull()?.let {
            if (it == ticket.id)
                add(
                    Observable.just("").observeOn(AndroidSchedulers.mainThread())
                    .subscribe { loadTicketPosts() }
                )
        }
    }


}

/*
 * Shows the user's helpdesk tickets, each paired with a locally stored read status, and routes to
 * sign-in, ticket creation or ticket details. onCreate records a ticket id from a pending push.
 * onViewCreated wires the create button and adapter, then initUI picks a screen state and only
 * calls loadTickets when a helpdesk token exists. loadTickets hands the remote map to
 * onRemoteTicketLoaded, which merges read statuses off the main thread and may open the pushed
 * ticket. syncProfile refreshes the profile to get a token before allowing ticket creation.
 */
package com.alsavo.tvoepravo.views.help

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.core.os.bundleOf
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.RecyclerView
import com.alsavo.tvoepravo.R
import com.alsavo.tvoepravo.data.models.Profile
import com.alsavo.tvoepravo.data.models.TicketExtended
import com.alsavo.tvoepravo.data.models.TicketReadStatus
import com.alsavo.tvoepravo.data.models.helpdesk.Ticket
import com.alsavo.tvoepravo.views.BaseFragment
import com.alsavo.tvoepravo.views.MainActivity
import com.pawegio.kandroid.runOnUiThread
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class TicketList : BaseFragment() {

    private lateinit var adapter: TicketAdapter
    /**
     * Zero means no ticket is waiting to be opened; any other value is cleared once that ticket
     * has been navigated to.
     */
    private var ticketId: Int = 0

    companion object {
        const val TICKET_ID = "TICKET_ID"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A helpdesk push names the ticket to open once the list is loaded
        val push = dataManager.push
        if (push != null) {
            if (push.modelType.equals("helpdesk", ignoreCase = true)) {
                // A non-numeric push id falls back to 0, so nothing is opened automatically.
                ticketId = push.id.toIntOrNull() ?: 0
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_ticket_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The click listener below captures this value, so the button keeps acting on the profile
        // loaded when the view was created.
        val profile = dataManager.loadLocalProfile()
        view.findViewById<Button>(R.id.btnCreateTicket).setOnClickListener {
            when {
                profile == null -> findNavController().navigate(R.id.action_ticketList_to_auth)
                // A profile without a helpdesk token (or with an empty one) is refreshed from the
                // server first; syncProfile navigates on success.
                profile.helpdesk_token.isNullOrEmpty() -> syncProfile()
                else -> findNavController().navigate(R.id.action_ticketList_to_createTicket)
            }
        }
        // The adapter must exist before initUI, because the token path ends in adapter.updateData.
        adapter = TicketAdapter { ticket -> onTicketClick(ticket) }
        view.findViewById<RecyclerView>(R.id.rvTickets).adapter = adapter
        initUI(profile)
    }

    private fun initUI(profile: Profile?) {
        // Three states: no profile shows the sign-in prompt, a profile without a token shows only
        // the info text, and a profile with a token loads tickets.
        when (profile) {
            null -> {
                view!!.findViewById<TextView>(R.id.tvInfo).text =
                    getString(R.string.auth_description)
                view!!.findViewById<TextView>(R.id.tvInfo).visibility =
                    View.VISIBLE
                view!!.findViewById<Button>(R.id.btnAuth).visibility =
                    View.VISIBLE
                view!!.findViewById<Button>(R.id.btnCreateTicket).visibility =
                    View.GONE
                view!!.findViewById<Button>(R.id.btnAuth).setOnClickListener {
                    findNavController().navigate(R.id.action_ticketList_to_auth)
                }
                view!!.findViewById<ProgressBar>(R.id.progressBar3).visibility =
                    View.GONE
            }
            else -> when (profile.helpdesk_token.isNullOrEmpty()) {
                true -> {
                    // The create button stays visible here, so tapping it runs syncProfile to
                    // fetch a token.
                    view!!.findViewById<TextView>(R.id.tvInfo).visibility =
                        View.VISIBLE
                    view!!.findViewById<ProgressBar>(R.id.progressBar3).visibility =
                        View.GONE
                }
                false -> loadTickets()
            }
        }
    }

    private fun onTicketClick(ticket: Ticket) {
        findNavController().navigate(
            R.id.action_ticketList_to_ticketDetails,
            bundleOf("DATA" to ticket)
        )
    }

    private fun loadTickets() {
        // The progress bar stays visible until a response, an error, or a null request below.
        view!!.findViewById<ProgressBar>(R.id.progressBar3).visibility = View.VISIBLE
        val loadTickets = dataManager.loadTickets()
        // A null request means nothing is fetched; only the progress bar is hidden.
        if (loadTickets == null) {
            view!!.findViewById<ProgressBar>(R.id.progressBar3).visibility = View.GONE
            return
        }
        val disposable = loadTickets
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { response ->
                    when (response.code()) {
                        // On 401 the stored profile is cleared, and neither onError nor
                        // onRemoteTicketLoaded runs for this response.
                        401 -> dataManager.clearLocalProfile()
                        else -> when {
                            // Any error body goes to onError. Otherwise a missing body or data
                            // becomes an empty map, which shows the info text.
                            response.errorBody() != null -> onError(
                                response.errorBody(),
                                null
                            )
                            else -> onRemoteTicketLoaded(response.body()?.data ?: emptyMap())
                        }
                    }
                    // This runs after every response code, so the progress bar is hidden whichever
                    // branch ran above.
                    if (view!!.findViewById<ProgressBar>(R.id.progressBar3) != null) {
                        view!!.findViewById<ProgressBar>(R.id.progressBar3)
                            .visibility = View.GONE
                    }
                },
                { error ->
                    onError(error)
                    view!!.findViewById<ProgressBar>(R.id.progressBar3).visibility =
                        View.GONE
                }
            )
        add(disposable)
    }

    private fun onRemoteTicketLoaded(ticketsMap: Map<String, Ticket>) {
        // With no tickets the adapter keeps its previous contents and only the info text is shown.
        if (ticketsMap.values.isEmpty()) {
            view!!.findViewById<TextView>(R.id.tvInfo).visibility =
                View.VISIBLE
            return
        }
        val disposable = Observable
            .just(ticketsMap.values)
            .map {
                // This block runs on the io scheduler set by subscribeOn below, so the stored list
                // is read and saved off the main thread.
                val ticketsReadStatus = dataManager.loadTicketReadStatusList()
                val result = arrayListOf<TicketExtended>()
                val statusToSave = arrayListOf<TicketReadStatus>()
                it.forEach { ticket ->
                    val status = ticketsReadStatus.find {
                        it.id == ticket.id
                    } ?: TicketReadStatus(
                        ticket.id,
                        0,
                        0
                    )
                    result.add(TicketExtended(ticket, status))
                    statusToSave.add(status)
                }
                // Only statuses for tickets in this response are passed on, including the new
                // zeroed ones.
                dataManager.saveTicketReadStatusList(statusToSave)
                result
            }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { list ->
                    adapter.updateData(list)
                    // When a push named a ticket, it is opened only if it appears in the loaded
                    // list. Otherwise ticketId stays set for a later load.
                    if (ticketId != 0) {
                        list.firstOrNull { it.ticket.id == ticketId }?.also {
                            // Both markers are cleared before navigating, so a later load or a new
                            // fragment does not open the same ticket again.
                            ticketId = 0
                            dataManager.push = null
                            try {
                                // Passes the plain Ticket under "DATA", as onTicketClick does.
                                findNavController().navigate(
                                    R.id.action_ticketList_to_ticketDetails,
                                    bundleOf("DATA" to it.ticket)
                                )
                            } catch (e: Exception) {
                            }
                        }
                    }
                },
                {}
            )
        add(disposable)
    }

    private fun syncProfile() {
        // The auth token is refreshed before the profile request is built.
        dataManager.updateAuthServerToken()

        val disposable = dataManager
            .loadRemoteProfile()
            .doOnEvent { data, t -> runOnUiThread { onError(data?.errorBody(), t) } }
            .filter { it.isSuccessful }
            .map { it.body()!!.data }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { data ->
                    dataManager.saveProfile(data)
                    // The refreshed profile is saved either way. If the server still has no token,
                    // a toast is shown and the user stays on the list.
                    if (data.helpdesk_token.isNullOrEmpty()) {
                        Toast.makeText(
                            requireContext(),
                            getString(R.string.try_later),
                            Toast.LENGTH_LONG
                        ).show()
                    } else {
                        // The helpdesk and FCM tokens are updated before moving to ticket
                        // creation.
                        dataManager.updateHelpDeskToken()
                        (requireActivity() as MainActivity).fcmTokenUpdate()
                        findNavController().navigate(R.id.action_ticketList_to_createTicket)
                    }
                },
                { error ->
                    onError(error)
                }
            )
        // Like the other subscriptions here, this one is handed to add from BaseFragment.
        add(disposable)
    }
}

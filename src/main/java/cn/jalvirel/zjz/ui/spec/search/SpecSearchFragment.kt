/*
 * Lets the user search specs by submitting a query. onViewCreated gives the RecyclerView an
 * adapter over this fragment's own mutable specs list, and each submit refills that same list from
 * WorkConfigProvider.specsBySearch and notifies the adapter. Because the adapter keeps a reference
 * to the list, results must be changed in place rather than by assigning a new list. Typing alone
 * triggers no search.
 */
package cn.jalvirel.zjz.ui.spec.search

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.SearchView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import cn.jalvirel.zjz.R
import cn.jalvirel.zjz.data.WorkConfigProvider
import cn.jalvirel.zjz.model.SpecItem
import cn.jalvirel.zjz.ui.spec.list.SpecRecyclerViewAdapter

class SpecSearchFragment : Fragment() {
    /**
     * Shared with the adapter built at the end of onViewCreated; it starts empty, so no rows show
     * until the first submit.
     */
    private val specs = mutableListOf<SpecItem>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_spec_search, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<SearchView>(R.id.spec_search_view)
            .setOnQueryTextListener(object : SearchView.OnQueryTextListener {
                override fun onQueryTextSubmit(query: String?): Boolean {
                    // Replace the list with the matching specs and refresh it
                    query?.let {
                        // The query is passed as a one-element array; a null query skips the whole
                        // update.
                        val newSpecs = WorkConfigProvider.instance(requireContext()).specsBySearch(arrayOf(it))
                        // Each search replaces the results of the one before.
                        specs.clear()
                        specs.addAll(newSpecs)

                        with(requireView().findViewById<RecyclerView>(R.id.spec_search_recycler)) {
                            // The whole result set may change, so every row is redrawn rather than
                            // reporting single inserts or removals.
                            adapter?.notifyDataSetChanged()
                        }
                    }
                    // Returning false lets the SearchView also perform its default submit action
                    // after the list is refreshed.
                    return false
                }

                override fun onQueryTextChange(newText: String?): Boolean {
                    // This is called as the user types.
                    return false
                }
            })

        // Setup recycler view
        with(requireView().findViewById<RecyclerView>(R.id.spec_search_recycler)) {
            layoutManager = LinearLayoutManager(requireContext())
            // This adapter wraps the same specs list that onQueryTextSubmit clears and refills.
            adapter = SpecRecyclerViewAdapter(specs)
        }
    }

}

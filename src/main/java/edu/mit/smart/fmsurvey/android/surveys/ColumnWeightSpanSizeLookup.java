package edu.mit.smart.fmsurvey.android.surveys;

import android.support.v7.widget.GridLayoutManager;

/**
 * Class extending android.support.v7.widget.GridLayoutManager.SpanSizeLookup for providing column weights
 * between the views within that column.
 */
public class ColumnWeightSpanSizeLookup extends GridLayoutManager.SpanSizeLookup {
    private final int[] mColumnWeights;

    //Constructor for loading up the column weights.
    public ColumnWeightSpanSizeLookup(int[] columnWeights){
        this.mColumnWeights = columnWeights;
    }

    /**
     * Fetches the weight of the column at the given position.
     * @param position The position of the column view in the grid.
     * @return The total column space that will be occupied by the column at the given position.
     */
    @Override
    public int getSpanSize(int position) {
        // The position wraps around the weight array, so the weights repeat on every row. With
        // weights {1,2,1}, position 4 uses index 1 and spans 2. An empty array makes the modulo
        // throw ArithmeticException.
        return mColumnWeights[position % mColumnWeights.length];
    }

    /**
     * Method for getting the total number of spans in the grid(row), the sum of all column weights.
     * @return Integer representing the total number of spans.
     */
    public int getTotalSpans(){
        // With weights {1,2,1} this returns 4, the span count the grid must be given so one row
        // holds one full set of columns.
        int columns = 0;
        for(int columnWeight :  mColumnWeights){
            columns += columnWeight;
        }
        return columns;
    }
}

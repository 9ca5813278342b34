/*
 * Splits a server card number into suit by division and rank by remainder, both by 13.
 */
package game.cards;

/**
 * A card as the server codes it: n = suit * 13 + rank, rank 6 to 12 for 8 to A.
 */
public final class Card
{
    int rank;
    int suit;

    public Card(String code)
    {
        int n = Integer.parseInt(code);
        suit = n / 13;
        rank = n % 13;
    }
}

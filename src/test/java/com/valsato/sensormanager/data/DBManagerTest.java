/*
 * Checks DBManager's measurement rows through findDatosByTipo and the Fitbit add methods, on the
 * database of a fresh Robolectric application in each test. Dates are written as dd/MM/yyyy HH:mm
 * strings. fechas turns each result into "kind date", so a single list comparison checks both
 * which kinds come back and their order.
 */
package com.valsato.sensormanager.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.valsato.sensormanager.model.Medicion;
import com.valsato.sensormanager.model.TipoMedicion;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DBManagerTest {

    private static List<String> fechas(List<Medicion> mediciones) {
        List<String> fechas = new ArrayList<String>();
        for (Medicion medicion : mediciones) {
            fechas.add(medicion.tipoMedicion + " " + medicion.fecha);
        }
        return fechas;
    }

    /** The data screens show a user's rows of one kind, newest first; the Fitbit kind holds activity and sleep. */
    @Test
    public void findDatosByTipoFiltersAndSortsNewestFirst() {
        DBManager db = new DBManager(RuntimeEnvironment.getApplication());
        db.addPeso(new Medicion("05/12/2026 08:00", TipoMedicion.peso, 72.0, 1));
        db.addPeso(new Medicion("15/11/2026 08:00", TipoMedicion.peso, 73.0, 1));
        // Sorting these as text, newest first, would put "15/11/2026" first, since "15" > "06" >
        // "05". The expected order 06/12, 05/12, 15/11 therefore needs the dates themselves
        // compared.
        db.addPeso(new Medicion("06/12/2026 07:30", TipoMedicion.peso, 71.5, 1));
        // User 2's peso row and user 1's other kinds must all be left out of the peso query for
        // user 1.
        db.addPeso(new Medicion("07/12/2026 07:30", TipoMedicion.peso, 90.0, 2));
        db.addTension(new Medicion("08/12/2026 09:00", TipoMedicion.tension, 120, 80, 70, 1));
        db.addActividadFitbit(new Medicion("04/12/2026 00:00", TipoMedicion.fitbitActividad, 8000, 2000, 5.5, 1));
        db.addSuenoFitbit(new Medicion("03/12/2026 23:10", TipoMedicion.fitbitSueno, 10, 400, 20, 5, 1));

        assertEquals(List.of("peso 06/12/2026 07:30", "peso 05/12/2026 08:00", "peso 15/11/2026 08:00"),
                fechas(db.findDatosByTipo(TipoMedicion.peso, 1)));
        // The fitbit kind returns both activity and sleep rows, newest first: the 04/12 activity
        // comes before the 03/12 sleep.
        assertEquals(List.of("fitbitActividad 04/12/2026 00:00", "fitbitSueno 03/12/2026 23:10"),
                fechas(db.findDatosByTipo(TipoMedicion.fitbit, 1)));
        // A user with no rows of the kind gets null, not an empty list.
        assertNull(db.findDatosByTipo(TipoMedicion.tension, 2));
    }

    /** Fetching a day again updates that user's row of that kind; other users' and kinds' rows of the date stay. */
    @Test
    public void fitbitDayUpdatesOnlyTheUsersRowOfItsKind() {
        DBManager db = new DBManager(RuntimeEnvironment.getApplication());
        long mine = db.addActividadFitbit(new Medicion("05/12/2026 00:00", TipoMedicion.fitbitActividad, 8000, 2000, 5.5, 1));
        db.addSuenoFitbit(new Medicion("05/12/2026 00:00", TipoMedicion.fitbitSueno, 10, 400, 20, 5, 1));
        db.addActividadFitbit(new Medicion("05/12/2026 00:00", TipoMedicion.fitbitActividad, 3000, 1500, 2.0, 2));
        // Adding activity again for the same user and date must return the first row's id, meaning
        // that row was updated rather than a new one inserted.
        assertEquals(mine, db.addActividadFitbit(new Medicion("05/12/2026 00:00", TipoMedicion.fitbitActividad, 9000, 2100, 6.0, 1)));

        List<Medicion> user1 = db.findDatosByTipo(TipoMedicion.fitbit, 1);
        assertEquals(List.of("fitbitActividad 05/12/2026 00:00", "fitbitSueno 05/12/2026 00:00"), fechas(user1));
        // Index 0 is user 1's activity row, now holding the second call's 9000 steps; user 2's row
        // for the same date keeps its 3000.
        assertEquals(9000, user1.get(0).pasosMedicion);
        assertEquals(3000, db.findDatosByTipo(TipoMedicion.fitbit, 2).get(0).pasosMedicion);
    }
}

package org.beldelin.edtexam;

import au.com.bytecode.opencsv.CSVReader;
import au.com.bytecode.opencsv.CSVWriter;

import java.awt.Color;
import java.awt.Component;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.Collectors;

import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;

import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.beldelin.common.collection.HashMapList;
import org.beldelin.common.collection.TreeMapList;

public class Planning {
	
	public enum State {VALIDE, INCOMPLET, NO_SALLE, CAPA_SALLE, HORAIRE, UE_PARA, BAD_DAY, BAD_SURV, NB_SURV};
	public static final Set<State> ERRORS = Set.of(State.NO_SALLE, State.CAPA_SALLE, State.HORAIRE, State.UE_PARA, State.BAD_DAY, State.BAD_SURV);
	/**
	 * These messages are looked up by State ordinal, so the order must match the enum.
	 */
	public static final String[] STATE_MSG = new String[] {"Valide", "Incomplet", "Salle inconnue", "Salle capacité insuffisante", "Conflit horaire", "Trop UEs en parallèle", "Mauvais jour", "Pb surveillant", "Surveillant insuffisant"};

	private Param param;
	// La liste des créneaux indexés par les noms des salles 
	private TreeMap<String, List<Creneau>> crenSalle;
	// Les créneaux indexés par leur UE (un créneau par UE)
	private Map<UE, Creneau> creneaux;
	// La liste des UE triées par ordre de planification
	private List<UE> ues;
	// La liste des UE bloquées
	private Set<String> ueBlocked;


	public Planning(Param param) {
		this.param = param;
		creneaux = new HashMap<>();
		for(UE ue : param.getUEs().values())
			creneaux.put(ue, new Creneau(ue));
		ues = new ArrayList<>(creneaux.keySet());
		crenSalle = new TreeMap<>();
		for(Salle salle : param.getSallesActives())
			crenSalle.put(salle.name(), new ArrayList<>());
		ueBlocked = new HashSet<>();
	}
	
	public Planning(Planning planning) {
		param = planning.param;
		creneaux = new HashMap<>();
		crenSalle = new TreeMap<>();
		for(String salle : planning.crenSalle.keySet())
			crenSalle.put(salle, new ArrayList<>());
		// on copie les créneaux (pour avoir les références des nouvelles !)
		for(Creneau c : planning.creneaux.values())
			setCreneau(new Creneau(c.ue(), c.salles(), c.horaire(), c.surveillants()));
		ues = new ArrayList<>(creneaux.keySet());
		ueBlocked = new HashSet<>(planning.ueBlocked);
	}
	
	/* findCreneau(ue, salle, horaire) - trouve un créneau pour une UE donnée
	 * @param horaire peut être null, on utilise le premier horaire libre
	 * @param salle peut être null, on utilise la première salle libre
	 * @return le créneau trouvé ou null
	 */
	public Creneau findCreneau(UE ue, Salle salle, Horaire horaire, boolean prioTeacher) {
		Collection<Horaire> hor = prioTeacher ? findHoraireWithTeacher(ue) : findHoraires(ue);
		
		// A requested horaire must be one of the feasible horaires, otherwise no creneau is
		// returned.
		if(horaire != null) {
			if(!hor.contains(horaire))
				return null;
			
			hor = Collections.singleton(horaire);
		}
		List<Salle> salles;
		if(salle == null)
			salles = param.getSallesUtiles();
		else
			salles = Collections.singletonList(salle);
		 
		return findCreneau(ue, salles, hor);
	}
	
	private Creneau findCreneau(UE ue, List<Salle> salles, Collection<Horaire> hor) {
		// si l'UE est multi salle
		if(param.isMultiSalles(ue)) {
			// On cherche un créneau libre
			// On construit la liste des salles utilisées au créneau
			int capa = 0;
			List<String> selSalles = new ArrayList<>();
			// On trie les salles par capacité pour utiliser au mieux l'espace avec le minimum de salle
			List<Salle> sallesUtiles = new ArrayList<>(salles);
			// On trie les salles par ordre de capacité croissante
			Collections.sort(sallesUtiles, (a,b) -> Integer.compare(a.capacity(), b.capacity()));
			// Rooms are taken until the summed capacity reaches the number of students. If the
			// list runs out first, selSalles may hold less capacity than ue.nb().
			while(capa < ue.nb() && !sallesUtiles.isEmpty()) {
				Salle s = null;
				// Picks the smallest room that alone completes the capacity. If none does, the
				// largest room is taken and removed. For 100 students and rooms of 30, 50 and 80:
				// 80 is taken first, then 30 reaches 110.
				for(Salle s1 : sallesUtiles) {
					if(capa + s1.capacity() >= ue.nb()) {
						s = s1;
						break;
					}
				}
				if(s == null)
					s = sallesUtiles.remove(sallesUtiles.size()-1);
				
				selSalles.add(s.name());
				capa += s.capacity();
			}
			// Pour chaque horaire
			for(Horaire h : hor) {
				// The room set is fixed before the time loop. An horaire is kept only if none of
				// these rooms has an intersecting creneau, taking the minimum interval into
				// account.
				boolean valid = true;
				// pour chaque salle on teste la dispo
				for(String s : selSalles) {
					// on parcourt les créneaux de la salle
					for(Creneau creneau : getCreneaux(s))
						if(creneau.horaire() != null && creneau.horaire().isIntersects(h, param.getMinInterval())) {
							valid = false;
							break;
						}
				}
				if(valid) {
					List<Teacher> surv = getAvailable(ue.getTeachers(), h);
					// Never asks for more surveillants than are available, so the creneau may end
					// up with fewer than getNbSurv.
					int nbSurv = Math.min(param.getNbSurv(selSalles.size(), ue.nb()), surv.size());
					return new Creneau(ue, selSalles, h, surv.subList(0, nbSurv).stream().map(Teacher::getId).toList());
				}
			}
		} else {
			// On regarde d'abord s'il n'y a pas une place à prendre dans une salle déjà occupée
			if(param.getNbParallelUE() > 1)
				for(Salle s : new TreeSet<>(salles)) {
					if(s.capacity() < ue.nb())
						continue;
					
					for(Horaire h : hor) {
						// On teste s'il y a déjà au même créneau une autre UE dans cette salle
						List<Creneau> cPar = getParCreneaux(h, s.name());
						int nbEtu = cPar.stream().mapToInt(cr -> cr.ue().nb()).sum();
						// Only joins a room that is already used at exactly this horaire. The
						// combined students must fit the capacity, and the number of UEs must stay
						// below the parallel limit.
						if(!cPar.isEmpty() && nbEtu + ue.nb() <= s.capacity() && cPar.size() < param.getNbParallelUE()) {
							// Il reste de la place
							// On calcule le nombre de surveillants à avoir
							int nbSurv = param.getNbSurv(1, nbEtu + ue.nb());
							// On calcule le nombre de surveillants manquants par rapport à ceux déjà planifiés
							int diff = nbSurv - (int)cPar.stream().flatMap(cr -> cr.surveillants().stream()).distinct().count();
							if(diff > 0) {
								List<Teacher> surv = getAvailable(ue.getTeachers(), h);
								return new Creneau(ue, s.name(), h, surv.subList(0, Math.min(surv.size(), diff)).stream().map(Teacher::getId).toList());
							}
							// The surveillants already in the room cover the combined count, so
							// the new creneau gets none of its own.
							return new Creneau(ue, s.name(), h);
						}
					}
				}
			
			for(Salle s : new TreeSet<>(salles)) {
				if(s.capacity() < ue.nb())
					continue;
				
				// pour chaque horaire
				for(Horaire h : hor) {
					// on teste la dispo sur cet horaire	
					boolean dispo = getCreneaux(s.name()).stream().noneMatch(c -> h.isIntersects(c.horaire(), param.getMinInterval()));
					if(dispo) {
						List<Teacher> surv = getAvailable(ue.getTeachers(), h);
						int nbSurv = Math.min(param.getNbSurv(1, ue.nb()), surv.size());
						return new Creneau(ue, s.name(), h, surv.subList(0, nbSurv).stream().map(Teacher::getId).toList());
					}
				}
			}
		}
		
		return null;
	}
	
	/* findHoraires(ue) - trouve une liste d'horaires possibles disponibles pour une UE donnée
	 * @param ue l'UE à planifier
	 * @return la liste des horaires disponibles
	 */
	private Collection<Horaire> findHoraires(UE ue) {
		TreeSet<Horaire> foundHoraires = new TreeSet<>();
		// on récupère les conflits horaires possibles
		Collection<UE> constraint = param.getConstraints().containsKey(ue) ? param.getConstraints().get(ue) : Collections.emptyList();
		for(Horaire h : param.getHoraires()) {
			// Si l'horaire est inférieur à la durée de l'UE, on passe
			if(h.duration() < ue.duration())
				continue;
			
			// Si la journée n'est pas autorisée, on passe
			if(!ue.isValidDay(h.day()))
				continue;
			
			// On calcule un créneau à cet horaire avec la durée exacte de l'UE
			Horaire h2 = new Horaire(h.day(), h.hour(), ue.duration());
			// On teste les conflits horaires avec les UE contraintes	
			boolean valid = constraint.stream().map(u -> creneaux.get(u)).noneMatch(c -> c != null && h2.isIntersects(c.horaire(), param.getMinInterval()));
			if(valid)
				foundHoraires.add(h2);
		}
		return foundHoraires;
	}

	/* findHoraireWithTeacher(ue) - trouve une liste d'horaires possibles disponibles pour une UE donnée 
	 * triés par nombre décroissant d'enseignants disponibles
	 * @param ue l'UE à planifier
	 * @return la liste des horaires disponibles
	 */
	private Collection<Horaire> findHoraireWithTeacher(UE ue) {
		Collection<Horaire> horaires = findHoraires(ue);
		
		TreeMapList<Integer, Horaire> sortHoraires = new TreeMapList<>();
		for(Horaire h : horaires) {
			int nbDispo = 0;
			for(Teacher t : ue.getTeachers())
				// si l'enseignant est dispo pour ce créneau et sans conflits avec d'autres UE
				if(t.isAvailable(h) && getCreneaux(t).stream().noneMatch(c -> h.isIntersects(c.horaire(), param.getMinInterval())))
					nbDispo++;
			
			// Plus il y a d'enseignants disponibles, plus la clé est basse dans la map
			sortHoraires.putValue(ue.getTeachers().size() - nbDispo, h);
		}
		// on donne les horaires par ordre du plus de disponibilités au moins de dispo
		return sortHoraires.allValues();
	}

	/* getAvailable(teachers, h) - renvoie la liste des enseignants disponibles en priorité (ceux qui ont le moins de surveillances)
	 * 
	 * @param teachers la liste des enseignants possibles
	 * @param h l'horaire à tester
	 * @return la liste d'enseignants
	 */
	private List<Teacher> getAvailable(Collection<Teacher> teachers, Horaire h) {
		TreeMapList<Integer, Teacher> avail = new TreeMapList<>();

		for(Teacher t : teachers) {
			// Si l'enseignant n'est pas disponible pour ce créneau, on passe
			if(!t.isAvailable(h))
				continue;
			
			// On vérifie qu'il n'a pas un conflit avec une UE
			boolean inter = false;
			List<Creneau> surv = getCreneaux(t);
			for(Creneau c : surv)
				if(h.isIntersects(c.horaire(), param.getMinInterval())) {
					inter = true;
					break;
				}
			if(!inter)
				// on indexe par nombre de surveillance
				avail.putValue(surv.size(), t);
		}
		return new ArrayList<>(avail.allValues());
	}

	/* setCreneau(creneau) - affecte un créneau aux salles et horaires
	 * @param creneau le créneau à affecter
	 */
	public void setCreneau(Creneau creneau) {
		// Si l'UE est déjà dans un créneau, on l'enlève de ce créneau
		Creneau oldCreneau = creneaux.put(creneau.ue(), creneau);
		if(oldCreneau != null)
			for(String s : oldCreneau.salles())
				if(s != null && crenSalle.get(s) != null)
					crenSalle.get(s).remove(oldCreneau);

		
		// On indexe le nouveau créneau par salle
		for(String s : creneau.salles()) {
			if(s != null) {
				// Rooms not created in the constructor, for example inactive rooms, get a list on
				// first use.
				if(!crenSalle.containsKey(s))
					crenSalle.put(s, new ArrayList<>());
				crenSalle.get(s).add(creneau);
			}
		}
	}
	
	/* getCreneau(ue) - retourne le créneau pour l'UE donnée
	 * @param ue l'UE voulue
	 * @return le créneau ou null si pas trouvé
	 */
	public Creneau getCreneau(UE ue) {
		return creneaux.get(ue);
	}
	
	/* getCreneaux(salle) - retourne les créneaux pour la salle donnée
	 * @param salle le nom de la salle
	 * @return la liste des créneaux de la salle
	 */
	public List<Creneau> getCreneaux(String salle) {
		if(crenSalle.containsKey(salle)) {
			return crenSalle.get(salle);
		} else
			return Collections.emptyList();
	}

	/* getCreneaux(teacher) - retourne la liste des créneaux où cet enseignant est surveillant
	 * 
	 * @param teacher l'enseignant
	 * @return la liste des créneaux 
	 */
	private List<Creneau> getCreneaux(Teacher teacher) {
		List<Creneau> cSurv = new ArrayList<>();
		for(Creneau c : creneaux.values())
			if(c.surveillants().contains(teacher.getId()))
				cSurv.add(c);
		
		return cSurv;
	}

	/* getParCreneaux(horaire, salle) - liste les UE qui sont aux mêmes créneaux dans une même salle
	 * 
	 * @param h l'horaire
	 * @param salle la salle
	 * @return la liste des UE au même créneau dans cette salle
	 */
	private List<Creneau> getParCreneaux(Horaire h, String salle) {
		List<Creneau> cPar = new ArrayList<>();
		for(Creneau creneau : getCreneaux(salle))
			if(!h.equals(creneau.horaire()))
				continue;
			else 
				cPar.add(creneau);
		return cPar;
	}
	
	/* getError(c) - teste la validité du créneau d'une UE
	 * @param c le créneau à tester
	 * @return l'état du créneau et la liste des éléments à l'origine de l'erreur
	 */
	private Map.Entry<State, Set> getError(Creneau c) {
		// si pas d'horaire ou salle, c'est incomplet
		if(c.horaire() == null || c.salle() == null)
			return Map.entry(State.INCOMPLET, Set.of());

		for(String s : c.salles())
			if(! param.getSallesActives().contains(param.getSalle(s)))
				return Map.entry(State.NO_SALLE, Set.of());
		
		// Si plusieurs salles
		if(c.salles().size() > 1) {
			// On teste la capacité d'un coup
			int capa = 0;
			for(String s : c.salles())
				capa += param.getSalle(s).capacity();

			if(c.ue().nb() > capa)
				return Map.entry(State.CAPA_SALLE, Set.of());
		} else {
			// une seule salle
			// On teste la capacité et le nombre d'UE dans cette salle en //
			String salle = c.salle();
			int capa = 0, nbUE = 0;
			Set<String> errors = new TreeSet<>();
			// The room list includes c itself, so nbUE and capa count it. Its own code is removed
			// from the reported UEs before returning.
			for(Creneau c2 : crenSalle.get(salle))
				if(c2.horaire() != null && c.horaire().isIntersects(c2.horaire(), param.getMinInterval())) {
					nbUE++;
					capa += c2.ue().nb();
					errors.add(c2.ue().code());
				}
			if(param.getSalle(salle).capacity() < capa) {
				errors.remove(c.ue().code());
				return Map.entry(State.CAPA_SALLE, errors);
			}
			// nbUE includes c, so the limit is exceeded only when strictly more UEs than allowed
			// intersect.
			if(nbUE > param.getNbParallelUE()) {
				errors.remove(c.ue().code());
				return Map.entry(State.UE_PARA, errors);
			}
		}

		// On teste les conflits avec les UE contraintes
		Collection<UE> constraint = param.getConstraints().containsKey(c.ue()) ? param.getConstraints().get(c.ue()) : Collections.emptyList();
		Set<String> errors = new TreeSet<>();
		for(UE ue : constraint) {
			Creneau c2 = creneaux.get(ue);
			if(c2 != null && c2.horaire() != null && c.horaire().isIntersects(c2.horaire(), param.getMinInterval()))
				errors.add(c2.ue().code());
		}
		if(!errors.isEmpty())
			return Map.entry(State.HORAIRE, errors);
		
		// Test jour validité pour l'UE
		if(!c.ue().isValidDay(c.horaire().day()))
			return Map.entry(State.BAD_DAY, Set.of());
		
		if(!param.getDays().contains(c.horaire().day()))
			return Map.entry(State.BAD_DAY, Set.of());
		
		// Test disponibilité de l'enseignant et conflit avec autre UE
		for(String id : c.surveillants()) {
			Teacher t = param.getTeacher(id);
			if(!t.isAvailable(c.horaire()))
				return Map.entry(State.BAD_SURV, Set.of(t));
			
			for(Creneau c2 : getCreneaux(t))
				if(c2 != c && c.horaire().isIntersects(c2.horaire(), param.getMinInterval()))
					return Map.entry(State.BAD_SURV, Set.of(t));
		}
		if(c.salles().size() > 1) {
			if(c.surveillants().size() < param.getNbSurv(c.salles().size(), c.ue().nb()))
				return Map.entry(State.NB_SURV, Set.of());
		} else {
			// For a single room, the surveillant count is checked against all UEs sharing this
			// exact horaire in the room, not against c alone.
			List<Creneau> parCreneaux = getParCreneaux(c.horaire(), c.salle());
			// On regarde le nombre de surveillants associés à ce créneau (sans doubles)
			long nbSurv = parCreneaux.stream().flatMap(cr -> cr.surveillants().stream()).distinct().count();
			// On regarde le nombre d'étudiants associés à ce créneau
			int nbEtu = parCreneaux.stream().mapToInt(cr -> cr.ue().nb()).sum();
			// On regarde si le nombre de surveillants est suffisant
			if(nbSurv < param.getNbSurv(c.salles().size(), nbEtu))
				return Map.entry(State.NB_SURV, Set.of());
		}

		return Map.entry(State.VALIDE, Set.of());
	}

	/* checkError(errTypes) - vérifie les problèmes de tous les créneaux
	 * 
	 * @param errTypes la liste des types d'erreurs à tester
	 * @return l'Hashmap des erreurs indexée par type des UE en problèmes
	 */
	public HashMapList<State, Creneau> checkError(Set<State> errTypes) {
		HashMapList<State, Creneau> errors = new HashMapList<>();
		for(Creneau creneau : creneaux.values()) {
			State err = getError(creneau).getKey();
			// Si l'erreur est recherchée, on l'ajoute
			if(errTypes.contains(err))
				errors.putValue(err, creneau);
		}
		return errors;
	}
	
	/* removeErr() - enlève les problèmes les plus gênants du planning
	 * 
	 * @return true si modif
	 */
	public boolean removeErr() {
		// INCOMPLET and NB_SURV are not removed here.
		HashMapList<State, Creneau> errors = checkError(ERRORS);
		for(State err : errors.keySet()) {
			// On enlève les problèmes et UE à l'origine
			for(Creneau c : errors.get(err)) {
				// Blocked UEs are never modified, even when in error.
				if(isBlockedUE(c.ue().code()))
					continue;
				switch(err) {
					// On enlève la salle
					case NO_SALLE, CAPA_SALLE, UE_PARA:
						// Done while c.salles() still lists the rooms, so the room index no longer
						// refers to c.
						for(String s : c.salles())
							crenSalle.get(s).remove(c);
						c.removeSalle();
						break;
					case HORAIRE, BAD_DAY:
						// On enlève juste l'horaire
						c.removeHoraire();
						break;
					case BAD_SURV:
						// On enlève les surveillants du créneau
						c.removeSurveillant();
						break;
					default:
						break;
				}
			}
		}
		return ! errors.isEmpty();
	}
	
	public void removeAll() {
		for(Creneau c : creneaux.values()) {
			// Blocked UEs keep their room, horaire and surveillants.
			if(isBlockedUE(c.ue().code()))
				continue;
			for(String s : c.salles())
				crenSalle.get(s).remove(c);
			c.removeSalle();
			c.removeHoraire();
			c.removeSurveillant();
		}
	}
	
	public void setBlockUE(String ue, boolean blocked) {
		// Created lazily here as well as in the constructors.
		if(ueBlocked == null)
			ueBlocked = new HashSet<>();
		if(blocked)
			ueBlocked.add(ue);
		else
			ueBlocked.remove(ue);
	}

	public boolean isBlockedUE(String ue) {
		if(ueBlocked == null)
			ueBlocked = new HashSet<>();
		return ueBlocked.contains(ue);
	}

	public boolean isValid() {
		return checkError(ERRORS).isEmpty();
	}
	
	public boolean isComplete() {
		return checkError(Set.of(State.INCOMPLET)).isEmpty();
	}
	
	/* isValidComplete() - teste la validité du planning par rapport aux contraintes
	 * @return true si le planning est valide
	 */
	public boolean isValidComplete() {
		for(Creneau creneau : creneaux.values())
			if(getError(creneau).getKey() != State.VALIDE)
				return false;
		return true;
	}
	
	/* toString() - sérialise le planning
	 * 
	 * @return une chaine de caractères contenant les créneaux
	 */
	public String toString() {
		return Arrays.deepToString(creneaux.values().toArray());
	}
	
	public void load(File csvFile) throws IOException {
		// The planning is rebuilt from the file only. Blocked UEs are kept, and ues follows the
		// file order.
		creneaux = new HashMap<>();
		ues = new ArrayList<>();
		crenSalle = new TreeMap<>();
		for(Salle salle : param.getSallesUtiles())
			crenSalle.put(salle.name(), new ArrayList<>());
		
		try (CSVReader ru = new CSVReader(new FileReader(csvFile), ';')) {
			// on saute la ligne de titre
			ru.readNext();
			// On lit les créneaux définitifs
			String [] line = ru.readNext();
			while(line != null) {
				// The end column is not read; rooms and surveillants are separated by '|'. An
				// unknown UE stops the whole load.
				if(! param.getUEs().keySet().contains(line[Param.IND_CODE_UE]))
					throw new IllegalArgumentException("UE " + line[Param.IND_CODE_UE] + " inconnue");
				
				UE ue = param.getUEs().get(line[Param.IND_CODE_UE]);
				if(!line[Param.IND_NOM_UE].isBlank())
					ue.setLibelle(line[Param.IND_NOM_UE]);
				// A student count of zero or less leaves the current value unchanged.
				if(!line[Param.IND_NB_ETU].isBlank() && Integer.parseInt(line[Param.IND_NB_ETU]) > 0)
					ue.setNb(Integer.parseInt(line[Param.IND_NB_ETU]));
				if(!line[Param.IND_DUR].isBlank()) {
					// The duration is either "h:mm" or a decimal number of hours.
					if(line[Param.IND_DUR].contains(":"))
						ue.setDurationWithTiers(Horaire.string2hour(line[Param.IND_DUR]));
					else
						ue.setDurationWithTiers(Double.parseDouble(line[Param.IND_DUR]));
				}
				Horaire h = null;
				// The horaire is built only if both day and start are present. Its length comes
				// from the UE duration, not from the end column.
				if(line.length > Param.IND_H_START && !line[Param.IND_DAY].isBlank() && !line[Param.IND_H_START].isBlank())
					h = new Horaire(Integer.parseInt(line[Param.IND_DAY]), Horaire.string2hour(line[Param.IND_H_START]), ue.duration());
				
				List<String> salles = new ArrayList<>();
				if(line.length > Param.IND_SALLE && line[Param.IND_SALLE] != null && !line[Param.IND_SALLE].isBlank()) {
					String[] salleToks = line[Param.IND_SALLE].split("\\|");
					for(String tok : salleToks) {
						Salle salle = param.getSalle(tok);
						if(salle == null)
							throw new IllegalArgumentException("Salle inexistante : " + tok);
						salles.add(salle.name());
					}
				}
				// The constraint is applied whenever its column is present, even when it is blank.
				if(line.length > Param.IND_CONS)
					ue.setConstraint(line[Param.IND_CONS]);
					
				List<String> survs = new ArrayList<>();
				if(line.length > Param.IND_SURV && line[Param.IND_SURV] != null && !line[Param.IND_SURV].isBlank()) {
					String[] survToks = line[Param.IND_SURV].split("\\|");
					for(String surv : survToks) {
						if(param.getTeacher(surv) == null)
							throw new IllegalArgumentException("Enseignant inconnu : " + surv);
						survs.add(surv);
					}
				}

				setCreneau(new Creneau(ue, salles, h, survs));
				ues.add(ue);

				line = ru.readNext();
			}
		}
	}
		
	public void export(File csvFile) throws IOException {
		try (CSVWriter w = new CSVWriter(new FileWriter(csvFile), ';')) {
			String[] line = new String[Param.COLNAMES.length];
			w.writeNext(Param.COLNAMES);
			for(Creneau c : creneaux.values()) {
				line[Param.IND_CODE_UE] = c.ue().code();
				line[Param.IND_NOM_UE] = c.ue().getLibelle();
				line[Param.IND_NB_ETU] = "" + c.ue().nb();
				line[Param.IND_DUR] = "" + c.ue().duration();
				// An unscheduled creneau writes empty day, start and end fields.
				line[Param.IND_DAY] = c.horaire() != null ? "" + c.horaire().day() : null;
				line[Param.IND_H_START] = c.horaire() != null ? Horaire.hour2string(c.horaire().hour()) : null;
				line[Param.IND_H_END] = c.horaire() != null ? Horaire.hour2string(c.horaire().hour() + c.horaire().duration()) : null;
				line[Param.IND_SALLE] = c.salles().stream().collect(Collectors.joining("|"));
				line[Param.IND_CONS] = c.ue().getConstraint();
				line[Param.IND_SURV] = c.surveillants().stream().collect(Collectors.joining("|"));
				w.writeNext(line);
			}
		}
	}
	
	public void exportAgenda(File csvFile) throws IOException {
		for(int day : param.getDays()) {
			// Writes one file per day: "plan.csv" becomes "plan-<date>.csv".
			File f = new File(csvFile.getAbsolutePath().replaceFirst("(?i)\\.csv$", "") + "-" + param.getDate(day) + ".csv");
			
			try (CSVWriter w = new CSVWriter(new FileWriter(f), ';')) {
				w.writeNext(new String[]{"" + param.getDate(day)});
				w.writeNext(new String[]{"Salle","08:00", "", "09:00", "", "10:00", "", "11:00", "", "12:00", "", "13:00", "", "14:00", "", "15:00", "", "16:00", "", "17:00", "", "18:00", "", "19:00", "", "20:00"});

				for(String s : crenSalle.keySet()) {
					List<Creneau> kept = crenSalle.get(s);
					// Each pass writes one row per room. Creneaux that overlap the last one placed
					// in this row go to kept and are written on an extra row for the same room, so
					// nothing overlaps within a row.
					while(!kept.isEmpty()) {
						List<Creneau> crens = kept;
						kept = new ArrayList<>();
						
						String[] line = new String[26];
						line[0] = s;
						Creneau lastAdded = null;
						Collections.sort(crens);
						for(Creneau c : crens) {
							if(c.horaire() == null || c.horaire().day() != day)
								continue;
							if(lastAdded == null || !c.horaire().isIntersects(lastAdded.horaire(), param.getMinInterval())) {
								// Columns are half-hour steps starting at 08:00 in column 1. For
								// example, 10:30 gives (10.5 - 8) / 0.5 + 1 = 6.
								int ind = (int)((c.horaire().hour() - 8.0) / 0.5) + 1;
								line[ind] = c.ue().code() + " - " + c.ue().getLibelle() + " - " + c.surveillants().stream().map(t -> param.getTeacher(t).getName()).collect(Collectors.joining(","));
								// Fills the remaining half-hour cells with the UE code. A 2 h exam
								// fills cells ind+1 to ind+3 after the full label in ind.
								for(int i = 1; i < c.horaire().duration()/0.5; i++)
									line[ind+i] = c.ue().code();
								lastAdded = c;
							} else
								kept.add(c);
						}
						w.writeNext(line);
					}
				}
			}
		}
	}

	public void exportAgendaXLS(File file) throws IOException {
		XSSFWorkbook wk = (XSSFWorkbook) WorkbookFactory.create(true);
		XSSFCellStyle grayStyle = wk.createCellStyle();
		grayStyle.setFillForegroundColor(IndexedColors.GREY_25_PERCENT.getIndex());
		grayStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
		grayStyle.setBorderTop(BorderStyle.THIN);
		grayStyle.setBorderBottom(BorderStyle.THIN);
		grayStyle.setBorderLeft(BorderStyle.THIN);
		grayStyle.setBorderRight(BorderStyle.THIN);
		XSSFCellStyle orangeStyle = grayStyle.copy();
		orangeStyle.setFillForegroundColor(IndexedColors.LIGHT_ORANGE.getIndex());
		XSSFCellStyle redStyle = grayStyle.copy();
		redStyle.setFillForegroundColor(IndexedColors.RED1.getIndex());

		for(int day : param.getDays()) {
			XSSFSheet sheet = wk.createSheet(param.getDate(day) + "");
			XSSFRow row = sheet.createRow(0);
			row.createCell(0).setCellValue(param.getDate(day) + "");

			row = sheet.createRow(1);
			int ind = 2;
			int indCell = 0;
			for(String val : new String[]{"Salle","08:00", "", "09:00", "", "10:00", "", "11:00", "", "12:00", "", "13:00", "", "14:00", "", "15:00", "", "16:00", "", "17:00", "", "18:00", "", "19:00", "", "20:00"})
				row.createCell(indCell++).setCellValue(val);

			for(String s : crenSalle.keySet()) {
				List<Creneau> kept = crenSalle.get(s);
				while(!kept.isEmpty()) {
					List<Creneau> crens = kept;
					kept = new ArrayList<>();

					row = sheet.createRow(ind);
					row.createCell(0).setCellValue(s);
					Creneau lastAdded = null;
					Collections.sort(crens);
					for(Creneau c : crens) {
						if(c.horaire() == null || c.horaire().day() != day)
							continue;
						if(lastAdded == null || !c.horaire().isIntersects(lastAdded.horaire(), param.getMinInterval())) {
							int ind2 = (int)((c.horaire().hour() - 8.0) / 0.5) + 1;
							row.createCell(ind2).setCellValue(c.ue().code() + " - " + c.ue().getLibelle() + "\n" + c.surveillants().stream().map(t -> param.getTeacher(t).getName()).collect(Collectors.joining(",")));
							XSSFCell cell = row.getCell(ind2);
							// Cell colour: grey when valid, orange when only surveillants are
							// short, red for any other state.
							XSSFCellStyle style = switch(getError(c).getKey()) {
							case VALIDE -> grayStyle;
							case NB_SURV -> orangeStyle;
							default -> redStyle;
							};
							cell.setCellStyle(style);
							// The merged region spans the exam's half-hour columns, as in the CSV
							// agenda. A 2 h exam starting at 09:00 starts in column 3 and is merged
							// up to column 6; an exam of one column is not merged.
							int last = ind2 + (int) Math.ceil(c.horaire().duration() / 0.5) - 1;
							if(last > ind2)
								sheet.addMergedRegion(new CellRangeAddress(ind, ind, ind2, last));
							lastAdded = c;
						} else
							kept.add(c);
					}
					// A row that received no creneau for this day is removed and ind is not
					// advanced, so the next room reuses the same row index.
					if(lastAdded != null) { // au moins un créneau pour cette journée
						row.setHeightInPoints(30);
						ind++;
					} else
						sheet.removeRow(row);
				}
			}
		}

		// The whole workbook is written in one go after every sheet is built.
		try(wk; FileOutputStream out = new FileOutputStream(file)) {
			wk.write(out);
		}
	}
	
	public void exportAgendaHTML(File f) throws IOException {
		try(FileWriter w = new FileWriter(f)) {
			w.write("<html>\n<style>\n  tr td { width:4%; height: 70px;}\n"
					+"  table, th, td {\n"
					+"  border: 1px solid black;\n"
					+"  border-collapse: collapse;\n"
					+"  }\n"
					+ "</style>\n");		
		
			for(int day : param.getDays()) {
				w.write("<h1>" + param.getDate(day) + "</h1>\n");
				w.write("<table>\n");
				w.write("<tr><td>Salle</td><td>08:00</td><td></td><td>09:00</td><td></td><td>10:00</td><td></td><td>11:00</td><td></td><td>12:00</td><td></td><td>13:00</td><td></td><td>14:00</td><td></td><td>15:00</td><td></td><td>16:00</td><td></td><td>17:00</td><td></td><td>18:00</td><td></td><td>19:00</td><td></td><td>20:00</td></tr>");
							
				for(String s : crenSalle.keySet()) {
					List<Creneau> kept = crenSalle.get(s);
					while(!kept.isEmpty()) {
						List<Creneau> crens = kept;
						kept = new ArrayList<>();
						w.write("<tr><td>" + s + "</td>");
						Creneau lastAdded = null;
						Collections.sort(crens);
						for(Creneau c : crens) {
							if(c.horaire() == null || c.horaire().day() != day)
								continue;
							if(lastAdded == null || !c.horaire().isIntersects(lastAdded.horaire(), param.getMinInterval())) {
								// Empty cells are counted from the end of the last creneau placed
								// in this row, or from 08:00 for the first one. If the last one
								// ends at 10:00 and the next starts at 11:00, ind = 2 empty cells.
								double start = lastAdded == null ? 8 : lastAdded.horaire().hour() + lastAdded.horaire().duration();
								int ind = (int)((c.horaire().hour() - start) / 0.5);
								if(ind > 0)
									w.write("<td colspan=" + ind + "></td>");
								// Rounds up so a duration that is not a whole number of half hours
								// still gets a cell. 1.25 h gives 3 cells.
								int nbCell = (int) Math.ceil(c.horaire().duration() / 0.5);
								String color = switch(getError(c).getKey()) {
								case VALIDE -> "#ccc";
								case NB_SURV -> "#fa7";
								default -> "#f66";
								};
								w.write("<td style=\"background-color:" + color + "\" colspan=" + nbCell + ">" 
										+ c.ue().code() + " - " + c.ue().getLibelle() + " - " + Horaire.hour2string(c.horaire().duration()) + " - " + c.ue().nb() + " - " 
										+ c.surveillants().stream().map(t -> param.getTeacher(t).getName()).collect(Collectors.joining(",")) 
										+ "</td>");
								lastAdded = c;
							} else
								kept.add(c);
						}
						w.write("</tr>\n");
					}
				}
				
				w.write("</table>\n");
			}
			w.write("</html>\n");
		}
	}
	
	public void exportSurveillance(File f) throws IOException {
		try (CSVWriter w = new CSVWriter(new FileWriter(f), ';')) {
			w.writeNext(new String[] {"Enseignant","Jour","Horaire","Salle","UE","Libellé"});
			for(Teacher prof: param.getTeachers()) {
				for(Creneau c : getCreneaux(prof))
					w.writeNext(new String[] {prof.toString(), "" + param.getDate(c.horaire().day()), 
						Horaire.hour2string(c.horaire().hour()) + "-" + Horaire.hour2string(c.horaire().hour() + c.horaire().duration()), 
						c.salles().size() == 1 ? c.salle() : Arrays.deepToString(c.salles().toArray()), c.ue().code(), c.ue().getLibelle()});
			}
		}
	}
	
	public static class PlanningTableModel extends AbstractTableModel {
		Planning planning;
		
		public PlanningTableModel(Planning planning) {
			this.planning = planning;
		}

		@Override
		public int getRowCount() {
			return planning.creneaux.size();
		}

		@Override
		public int getColumnCount() {
			return Param.COLNAMES.length;
		}

		@Override
		public boolean isCellEditable(int rowIndex, int columnIndex) {
			// The code, end, surveillants and message columns are derived and cannot be edited.
			return Set.of(Param.IND_NOM_UE, Param.IND_NB_ETU, Param.IND_DUR, Param.IND_H_START, Param.IND_DAY, Param.IND_SALLE, Param.IND_CONS).contains(columnIndex);
		}
		
		@Override
		public Class<?> getColumnClass(int col) {
			return switch(col) {
				case Param.IND_CODE_UE, Param.IND_NOM_UE, Param.IND_DUR, Param.IND_DAY, Param.IND_H_START, Param.IND_H_END, Param.IND_SALLE, Param.IND_CONS, Param.IND_SURV, Param.IND_MSG -> String.class;
				case Param.IND_NB_ETU -> Integer.class;
				default -> throw new IllegalArgumentException("Column out of bounds");
			};
			
		}

		@Override
		public String getColumnName(int column)
		{
			return Param.COLNAMES[column];
		}

		@Override
		public Object getValueAt(int row, int col) {
			// Rows follow the order of the ues list, while the row count uses creneaux.
			UE ue = planning.ues.get(row);
			Creneau c = planning.creneaux.get(ue);
			switch(col) {
				case Param.IND_CODE_UE: return ue.code();
				case Param.IND_NOM_UE: return ue.getLibelle(); 
				case Param.IND_NB_ETU: return ue.nb();
				case Param.IND_DUR: return Horaire.hour2string(ue.duration());
				case Param.IND_DAY: return (c != null && c.horaire() != null) ? DateTimeFormatter.ofPattern("dd/MM").format(planning.param.getDate(c.horaire().day())) : null;
				case Param.IND_H_START: return (c != null && c.horaire() != null) ? Horaire.hour2string(c.horaire().hour()) : null;
				case Param.IND_H_END: return (c != null && c.horaire() != null) ? Horaire.hour2string(c.horaire().hour() + c.horaire().duration()) : null;
				case Param.IND_SALLE: return (c != null) ? c.salles().stream().collect(Collectors.joining(",")) : null;
				case Param.IND_CONS: return ue.getConstraint();
				case Param.IND_SURV: return c.surveillants().stream().map(s -> planning.param.getTeacher(s).getName()).collect(Collectors.joining(","));
				case Param.IND_MSG: Map.Entry<State, Set> err = planning.getError(c); return STATE_MSG[err.getKey().ordinal()] + (err.getValue().isEmpty() ? "" : " : " + Arrays.deepToString(err.getValue().toArray()));
				default: throw new IllegalArgumentException("Column out of bounds " + col);
			}
		}
		@Override
		public void setValueAt(Object val, int row, int col) {
			// A blank entry is treated like a cleared cell.
			if(val != null && val.toString().isBlank())
				val = null;
			
			UE ue = planning.ues.get(row);
			Creneau c = planning.creneaux.get(ue);
			if(val == null) {
				switch(col) {
					case Param.IND_NOM_UE : ue.setLibelle(""); break;
					case Param.IND_DAY, Param.IND_H_START : c.removeHoraire(); break;
					case Param.IND_SALLE :
						// The room index no longer refers to c, as in removeErr.
						for(String s : c.salles())
							planning.crenSalle.get(s).remove(c);
						c.removeSalle(); break;
					case Param.IND_CONS : ue.setConstraint(null); break;
				}
			} else {
				Creneau newC = null;
				switch(col) {
					case Param.IND_NOM_UE: ue.setLibelle(val.toString()); break;
					case Param.IND_NB_ETU: ue.setNb(Integer.parseInt(val.toString())); break;
					case Param.IND_DUR: 
						ue.setDurationWithTiers(Horaire.string2hour(val.toString()));
						if(c.horaire() != null)
							c.horaire().duration = ue.duration();
						break;
					// The "dd/MM" entry is completed with the year of the start date. A new
					// horaire defaults to 08:00.
					case Param.IND_DAY: newC = new Creneau(ue, c.salles(), new Horaire(
							planning.param.getDay(LocalDate.from(DateTimeFormatter.ofPattern("dd/MM/yyyy").parse(val.toString() + "/" + planning.param.getStartDate().getYear()))),
							c.horaire() != null ? c.horaire().hour() : 8.0, ue.duration()), c.surveillants()); break;
					// Without an existing horaire, day 0 is used.
					case Param.IND_H_START: newC = new Creneau(ue, c.salles(), new Horaire(
							c.horaire() != null ? c.horaire().day() : 0,
							Horaire.string2hour(val.toString()), ue.duration()), c.surveillants()); break;
					case Param.IND_SALLE: 
						// An exact room name is taken as is. Otherwise the value is split on
						// commas, and names that are not known rooms are dropped.
						if(planning.param.getSalle(val.toString()) != null)
							newC = new Creneau(ue, Collections.singletonList(val.toString()), c.horaire(), c.surveillants());
						else {
							List<String> salles = new ArrayList<>();
							String[] tokens = val.toString().split(",");
							for(String tok : tokens)
								if(planning.param.getSalle(tok.trim()) != null)
									salles.add(tok.trim());
							newC = new Creneau(ue, salles, c.horaire(), c.surveillants());
						} break;
					case Param.IND_CONS: ue.setConstraint(val.toString()); break;
				}
				if(newC != null)
					planning.setCreneau(newC);
			}
		}
	}
	
	public TableModel getTableModel() {
		return new PlanningTableModel(this);
	}
	
	public TableCellRenderer getCellRenderer() {
		return new DefaultTableCellRenderer() {
			public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int col) {
				Component c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, col);
				// Blocked state is looked up by the UE code.
				String ue = table.getValueAt(row, Param.IND_CODE_UE).toString();
				if(isBlockedUE(ue))
					c.setBackground(isSelected ? table.getSelectionBackground() : Color.GRAY.brighter());
				else
					c.setBackground(isSelected ? table.getSelectionBackground() : table.getBackground());
				return c;
			}
		};
	}

}
